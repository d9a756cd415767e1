/*
 * Empty base class with no members; BaseResponse extends it.
 */
package com.cyvolio.yueyangvod.net.base;

public class BaseNoConfoundClass{

}
