package com.pelrofen.camcard.enterprise.views;

/**
 * One circle of the gesture grid: its centre, radius, the digit it stands for, and whether the
 * current gesture has passed through it.
 */
public class CircularTouchArea {
    private int centerX;
    private int centerY;
    private int radius;
    private int meaning;
    private boolean touched;

    public int getCenterX() {
        return centerX;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public void setCenterY(int centerY) {
        this.centerY = centerY;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getMeaning() {
        return meaning;
    }

    public void setMeaning(int meaning) {
        this.meaning = meaning;
    }

    public boolean isTouched() {
        return touched;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    /** True when (x, y) lies inside the circle or on its edge. */
    public boolean isPointIn(int x, int y) {
        long dx = x - centerX, dy = y - centerY;
        return dx * dx + dy * dy <= (long) radius * radius;
    }
}
