package com.welnora.stat.model;

/**
 * 日志上报的模型基类
 */
public class StatBaseModel {
}
