// Stand-in for Tencent GDT ads (not served by the registry): extra parameters of an ad request (none are read here).
package com.qq.e.comm.constants;

public class LoadAdParams {
}
