package com.tencent.grobot.common;

/**
 * 和NB层共用的日志输出
 */
public class TLog extends com.tencent.up.nb.common.TLog {
}
