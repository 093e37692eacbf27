/*
 * Numbers course study types; codes skip 9 and 10 and put ShengJieTiaoZhan and ZhuanTiCePing at
 * 10000 and 10001, and callers compare raw ints through getCode.
 */
package com.evlelor.fly.laya.constant;

public enum StudyType {
    // 1 思维风暴 2 知与检测 3 总结律动 4 翻转讲堂 5学习报告 6基础练习 7 强化练习 8 终级挑战 11 总结乾化 12对抗挑战

    SiWeiFengBao(1),
    ZhiYongTiaoZhan(2),
    ZongJieLvDong(3),
    FanZhuanJiangtai(4),
    XueXiBaoGao(5),
    JiChuLianXi(6),
    QiangHuaLianXi(7),
    ZhongJiTiaoZhan(8),
    ZongJieQianHua(11),
    DuiKangTiaoZhan(12),
    SiWeiTuoZhan(13),

    ShengJieTiaoZhan(10000),
    ZhuanTiCePing(10001);

    private int code;

    StudyType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
