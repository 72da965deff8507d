/*
 * Describes a transition over a time interval that blends the cuts in its list using a GLFX
 * effect. setBoundEffect limits the effect's percentage parameter to the part of the transition
 * one segment covers.
 */
package com.torletro.cesar.movie;

import com.torletro.cesar.glfx.GLFX;
import com.torletro.cesar.glfx.GLFXParamFloat;

import java.util.List;

public class Transition {
    private long mStartTime;
    private long mEndTime;
    private List<Cut> mCutList;
    private GLFX mEffect;

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
    }

    public List<Cut> getCutList() {
        return mCutList;
    }

    public void setCutList(List<Cut> cutList) {
        this.mCutList = cutList;
    }

    public GLFX getEffect() {
        return mEffect;
    }

    public void setEffect(GLFX effect) {
        this.mEffect = effect;
    }

    /**
     * Needs a non-null effect whose percentage parameter is a GLFXParamFloat; offset and end are
     * fractions of the transition's length, e.g. 0.5 and 1.0 give offset 0.5 and range 0.5.
     */
    public void setBoundEffect(float offset, float end) {
        GLFXParamFloat param = (GLFXParamFloat)mEffect.getParameter("IDS_Tr_Param_Percentage_Name");
        param.setOffset(offset);
        param.setRange(end - offset);
    }
}
