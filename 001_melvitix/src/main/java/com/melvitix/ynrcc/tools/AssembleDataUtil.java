/*
 * Sorts the map by key and joins the entries as k=v pairs with &, so {b=2, a=1} becomes "a=1&b=2";
 * false keeps null values rather than dropping them.
 */
package com.melvitix.ynrcc.tools;

import cn.hutool.core.map.MapUtil;

import java.util.Map;

/**
 * 请求数据组装
 */
public final class AssembleDataUtil {

    /**
     * 按key排序，组装为k1=v1&k2=v2
     *
     * @param data 待组装数据
     */
    public static String assembleDataWithKV(Map<String, String> data) {

        return MapUtil.sortJoin(data, "&", "=", false);
    }

}
