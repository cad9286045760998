/*
 * Lists the camera shooting modes in order MULTI_ONCE, MULTI and COMMON, each tied to an int from
 * 0 to 2. getMode maps an int back to a mode, with any out-of-range value giving COMMON. getNext
 * and getLast step through that order.
 */
package com.pelrofen.camera;

/**
 * 拍照，多拍和单拍
 */
public enum CameraMode {
    MULTI_ONCE(0),
    MULTI(1),
    COMMON(2);

    private int value;

    CameraMode(int value){
        this.value = value;
    }


    public static CameraMode getMode(int value){
        switch (value){
            case 0:
                return MULTI_ONCE;
            case 1:
                return  MULTI;
            case 2:
                return COMMON;
            default:
                return COMMON;
        }
    }

    /**
     * When called from settings it steps down without a floor, so MULTI_ONCE gives getMode(-1),
     * which is COMMON. Otherwise it stops at MULTI_ONCE.
     */
    public CameraMode getLast(boolean isFormSetting){
        if(isFormSetting) {
            return getMode(getValue() - 1);
        } else {
            if(isFormSetting || getValue() <= CameraMode.MULTI_ONCE.getValue())
                return this;
            else
                return getMode(getValue() - 1);
        }
    }

    /**
     * Stops at COMMON instead of wrapping around.
     */
    public CameraMode getNext(){
        if(value<COMMON.getValue()){
            return getMode(getValue()+1);
        }else{
            return this;
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * Enum constants are single shared instances, so this changes the value for every user of the
     * constant and affects what getNext and getLast return.
     */
    public void setValue(int value) {
        this.value = value;
    }
}
