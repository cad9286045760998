/*
 * Callback contract that receives a ParallelOperators and a status flag and returns a JSONObject.
 */
package api.callback;

import operators.ParallelOperators;

import org.json.JSONObject;

/**
 * 返回数据是JSON格式的回调函数
 */
public interface JsonCallback {
    JSONObject invoke(ParallelOperators pp, boolean status);
}
