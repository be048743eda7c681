/*
 * One pricing tier from the cache config, with a sort that puts tiers in descending price order.
 */
package com.pelvonia.ad.cache;

import com.pelvonia.ad.tools.AdLogger;

import java.util.List;

public final class AdPriceBean {
            /**
             * 配置项：id、price、low、count
             */

            public String id;
            public int price, low, count;
            public String placementId;
            public String unitId;
            public String source;

            /**
             * Bubble sort in place that swaps only when the later price is strictly higher, so
             * equal prices keep their order. For prices [5, 20, 10], the first pass swaps twice
             * and gives [20, 10, 5].
             */
            public static void sortByPrice(List<AdPriceBean> priceBeans) {
                for (int i = 0; i < priceBeans.size(); i++) {
                    for (int j = 0; j < priceBeans.size() - i - 1; j++) {
                        if (priceBeans.get(j + 1).price > priceBeans.get(j).price) {
                            //交换 a[j] a[j+1];
                            AdPriceBean temp = priceBeans.get(j + 1);
                            priceBeans.set(j + 1, priceBeans.get(j));
                            priceBeans.set(j, temp);
                        }
                    }
                }
                AdLogger.log("===分层缓存===", "价格排序：" + priceBeans);
            }

            /**
             * placementId, unitId and source are not printed.
             */
            @Override
            public String toString() {
                return "AdPriceBean{" +
                        "id='" + id + '\'' +
                        ", price=" + price +
                        ", low=" + low +
                        ", count=" + count +
                        '}';
            }
        }
