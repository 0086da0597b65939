package com.peldevia.test;

/**
 * 
 * 测试用的anno接口类
 *
 */
public interface IMenuTest {

}
