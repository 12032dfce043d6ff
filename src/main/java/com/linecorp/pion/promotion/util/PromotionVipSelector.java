package com.linecorp.pion.promotion.util;

import android.content.Context;
import android.text.TextUtils;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.network.NetworkManager;
import com.linecorp.pion.promotion.network.model.VipSelectorMsg;
import com.linecorp.pion.promotion.network.model.VipSelectorParameter;

import java.util.Collections;

/**
 * Keeps the VIP selector's answer of each phase for a day.
 */
public class PromotionVipSelector {
    private static final long CACHE_MILLIS = 24 * 60 * 60 * 1000L;
    private static final PromotionVipSelector INSTANCE = new PromotionVipSelector();

    public static PromotionVipSelector getInstance() {
        return INSTANCE;
    }

    /** True when nothing is cached for the phase, or the cached answer has expired. */
    public boolean needUpdateVipSelectorCache(Context context, Promotion.Phase phase) {
        PromotionCache cache = PromotionCache.getInstance();
        return TextUtils.isEmpty(cache.getPromotionDomain(context, phase))
                || System.currentTimeMillis() - cache.getPromotionDomainTime(context, phase) > CACHE_MILLIS;
    }

    /** The cached answer of the phase, as the VIP selector gave it. */
    public VipSelectorMsg getCachedVipSelectorMsg(Context context, Promotion.Phase phase) {
        PromotionCache cache = PromotionCache.getInstance();
        String region = cache.getVipRegion(context, phase);
        return new VipSelectorMsg(new VipSelectorMsg.Data(region, cache.getGeoCountryCode(context, phase)),
                Collections.singletonMap(region, cache.getPromotionDomain(context, phase)));
    }

    /** Asks the VIP selector again in the background when the cached answer needs it. */
    public void refreshPromotionDomain(final Context context, final Promotion.Phase phase, VipSelectorParameter parameter) {
        if (!needUpdateVipSelectorCache(context, phase)) {
            return;
        }
        NetworkManager.getInstance().getVipDomain(context, phase, parameter, new NetworkManager.OnNetworkResultListener<VipSelectorMsg>() {
            @Override
            public void onResult(VipSelectorMsg response) {
                PromotionCache cache = PromotionCache.getInstance();
                String region = response.getData().getRegion();
                cache.setPromotionDomain(context, response.getPromotion().get(region), phase);
                cache.setGeoCountryCode(context, response.getData().getGeoCountry(), phase);
                cache.setVipRegion(context, region, phase);
            }

            @Override
            public void onFail(Exception e) {
                // The cached domain stays in use until a later refresh succeeds.
            }
        });
    }
}
