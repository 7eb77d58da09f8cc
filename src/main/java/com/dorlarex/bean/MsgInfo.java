/*
 * Mutable message record carrying sender, recipient, group, text, status, date and two string ids,
 * plus name, avatar and layout fields for display. The seven-argument constructor builds a new
 * message and stamps cm_date itself through GTime.getTime(6), leaving cm_id and layoutID at zero.
 * The ten-argument constructor rebuilds a stored message with every value supplied by the caller.
 * Neither constructor sets cm_fname or cm_head, so they stay null until their setters run. Getters
 * and setters read and write fields directly with no checks.
 */
package com.dorlarex.bean;

import com.dorlarex.util.GTime;

/**
 * 消息类
 *
 */
public class MsgInfo {

    private int cm_id;
    private int cm_status;
    private String cm_group;

    private String cm_from;
    private String cm_fname;
    private String cm_head;
    private String cm_to;

    private String cm_msg;
    private String cm_date;
    /**
     * Set only by the full constructor or its setter; the short constructor leaves it at 0.
     */
    private int layoutID;

    private String ct_id;
    private String taskid;

    public MsgInfo() {
        super();
    }

    /**
     * cm_id and layoutID keep their default 0 here; only the text, parties, status and the two ids
     * come from the caller.
     */
    public MsgInfo(String cm_group, String cm_from, String cm_to, String cm_msg,
                   int cm_status, String ct_id, String taskid) {
        this.cm_group = cm_group;
        this.cm_from = cm_from;
        this.cm_to = cm_to;
        // The timestamp is taken at construction through GTime rather than passed in, so it
        // reflects when this object was created.
        this.cm_date = GTime.getTime(6);
        this.cm_msg = cm_msg;
        this.cm_status = cm_status;
        this.ct_id=ct_id;
        this.taskid=taskid;
    }

    /**
     * Takes cm_date as given with no GTime call, so a stored date is kept; here the date sits
     * between cm_msg and cm_status, unlike the short constructor, so positional arguments need
     * care.
     */
    public MsgInfo(int cm_id, String cm_group, String cm_from, String cm_to,
                   String cm_msg, String cm_date, int cm_status, String ct_id,
                   String taskid, int layoutID) {
        this.cm_group = cm_group;
        this.cm_id = cm_id;
        this.cm_from = cm_from;
        this.cm_to = cm_to;
        this.cm_msg = cm_msg;
        this.cm_date = cm_date;
        this.cm_status = cm_status;
        this.layoutID = layoutID;
        this.ct_id=ct_id;
        this.taskid=taskid;
    }

    public int getCm_id() {
        return cm_id;
    }

    public void setCm_id(int cm_id) {
        this.cm_id = cm_id;
    }

    public int getCm_status() {
        return cm_status;
    }

    public void setCm_status(int cm_status) {
        this.cm_status = cm_status;
    }

    public String getCm_from() {
        return cm_from;
    }

    public void setCm_from(String cm_from) {
        this.cm_from = cm_from;
    }

    public String getCm_date() {
        return cm_date;
    }

    public void setCm_date(String cm_date) {
        this.cm_date = cm_date;
    }

    public String getCm_msg() {
        return cm_msg;
    }

    public void setCm_msg(String cm_msg) {
        this.cm_msg = cm_msg;
    }

    public int getLayoutID() {
        return layoutID;
    }

    public void setLayoutID(int layoutID) {
        this.layoutID = layoutID;
    }

    public String getCm_group() {
        return cm_group;
    }

    public void setCm_group(String cm_group) {
        this.cm_group = cm_group;
    }

    public String getCm_to() {
        return cm_to;
    }

    public void setCm_to(String cm_to) {
        this.cm_to = cm_to;
    }

    public String getCm_fname() {
        return cm_fname;
    }

    public void setCm_fname(String cm_fname) {
        this.cm_fname = cm_fname;
    }

    public String getCm_head() {
        return cm_head;
    }

    public void setCm_head(String cm_head) {
        this.cm_head = cm_head;
    }

    public String getCt_id() {
        return ct_id;
    }

    public void setCt_id(String ct_id) {
        this.ct_id = ct_id;
    }

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }
}
