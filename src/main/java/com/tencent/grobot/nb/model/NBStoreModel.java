/*
 * One stored message, its timestamp and text value, as written and read by NBDataTabel.
 */
package com.tencent.grobot.nb.model;

/**
 * 一条JS消息
 */
public class NBStoreModel {
    public long timestamp;
    public String value;
}
