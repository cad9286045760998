package com.pelrofen.tianshu.account;

import com.pelrofen.tianshu.base.BaseException;

/** A source of tokens that TianShuAPI asks to renew one. */
public interface AccountManager {
    void updateToken(String token) throws BaseException;
}
