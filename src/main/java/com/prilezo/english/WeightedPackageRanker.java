/*
 * Scores resolved activities by how often and how recently their package appears in a usage
 * history. It then sorts the resolved list in place by WeightedResolveInfo's own ordering. Every
 * weight is reset to zero on each call.
 */
package com.prilezo.english;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class WeightedPackageRanker implements ResultsCallback {
    final ChooserModel owner;
    private final Map rankByPackage;

    private WeightedPackageRanker(ChooserModel model) {
        owner = model;
        rankByPackage = new HashMap();
    }

    WeightedPackageRanker(ChooserModel model, byte marker) {
        this(model);
    }

    @Override
    public final void onResults(List resolved, List history) {
        Map map = rankByPackage;
        map.clear();
        int index = 0;
        for (int count = resolved.size(); index < count; index++) {
            WeightedResolveInfo weighted = (WeightedResolveInfo) resolved.get(index);
            weighted.weight = 0.0F;
            // The map is keyed by package name, so when two entries share a package only the later
            // one receives history weight.
            map.put(weighted.resolveInfo.activityInfo.packageName, weighted);
        }
        // Newer history entries count more; each older match decays by 5%.
        float weight = 1.0F;
        // Example: with history, oldest to newest, A(2), B(1), A(1), the backward walk gives A 1,
        // then B 0.95, then A 1 + 2 × 0.9025 = 2.805. Entries whose package is not resolved
        // neither add weight nor shrink the factor.
        for (int historyIndex = history.size() - 1; historyIndex >= 0; historyIndex--) {
            ActivityTimeWeight timeWeight = (ActivityTimeWeight) history.get(historyIndex);
            WeightedResolveInfo weighted = (WeightedResolveInfo) map.get(timeWeight.component.getPackageName());
            if (weighted != null) {
                float previousWeight = weighted.weight;
                weighted.weight = previousWeight + (timeWeight.weight * weight);
                weight = 0.95F * weight;
            }
        }
        Collections.sort(resolved);
    }
}
