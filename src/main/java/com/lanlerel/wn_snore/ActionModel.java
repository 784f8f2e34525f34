/*
 * Mutable holder for an int index, two float running values and an event flag, each exposed
 * through a plain getter and setter with no checks; the index and both sums start at zero and the
 * flag at false.
 */
package com.lanlerel.wn_snore;

public class ActionModel {
    private int index = 0;
    private float sum_Y = 0;
    private boolean event;
    private float sum_E = 0;

    public ActionModel() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getSum_E() {
        return sum_E;
    }

    public void setSum_E(float sum_E) {
        this.sum_E = sum_E;
    }

    public float getSum_Y() {
        return sum_Y;
    }

    public void setSum_Y(float sum_Y) {
        this.sum_Y = sum_Y;
    }

    public boolean isEvent() {
        return event;
    }

    public void setEvent(boolean event) {
        this.event = event;
    }
}
