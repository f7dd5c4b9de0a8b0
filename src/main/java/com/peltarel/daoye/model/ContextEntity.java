package com.peltarel.daoye.model;

import android.content.Context;

import com.peltarel.daoye.Utility.AppHelper;

/**
 * The prices that goods and SKU prices share: purchase price, sale price and the six agency
 * prices (levels 0 to 5, named by AgencyLevelStore).
 */
public abstract class ContextEntity extends BaseDataAccess {

    public enum PriceStructureType { AgentPriceStructureTypeNone, AgentPriceStructureTypeOne, AgentPriceStructureTypeMany }

    /**
     * How the agency prices are set: none, one (its level, name and price) or several (the
     * highest as price and the lowest as minPrice).
     */
    public static class PriceStructure {
        public PriceStructureType type = PriceStructureType.AgentPriceStructureTypeNone;
        public int agencyLevel = -1;
        public String name;
        public double price;
        public double minPrice;
    }

    private double purchasePrice;
    private double price;
    /**
     * Index is the agency level. getAgencyPrice is level 0 and getAgencyPrice6 is level 5.
     */
    private final double[] agencyPrices = new double[6];

    public ContextEntity(Context context) {
        super(context);
    }

    public double getPurchasePrice() { return purchasePrice; }
    public void setPurchasePrice(double v) { purchasePrice = v; }
    public double getPrice() { return price; }
    public void setPrice(double v) { price = v; }
    public double getAgencyPrice() { return agencyPrices[0]; }
    public void setAgencyPrice(double v) { agencyPrices[0] = v; }
    public double getAgencyPrice2() { return agencyPrices[1]; }
    public void setAgencyPrice2(double v) { agencyPrices[1] = v; }
    public double getAgencyPrice3() { return agencyPrices[2]; }
    public void setAgencyPrice3(double v) { agencyPrices[2] = v; }
    public double getAgencyPrice4() { return agencyPrices[3]; }
    public void setAgencyPrice4(double v) { agencyPrices[3] = v; }
    public double getAgencyPrice5() { return agencyPrices[4]; }
    public void setAgencyPrice5(double v) { agencyPrices[4] = v; }
    public double getAgencyPrice6() { return agencyPrices[5]; }
    public void setAgencyPrice6(double v) { agencyPrices[5] = v; }

    public PriceStructure getPriceStructure() {
        PriceStructure ps = new PriceStructure();
        int count = 0;
        for (int level = 0; level < agencyPrices.length; level++) {
            double p = agencyPrices[level];
            // A price of zero or less counts as not set for that level.
            if (p <= 0) continue;
            // agencyLevel is the first set level. For example, prices {0, 12, 0, 8, 15, 0} give
            // Many with agencyLevel 1, price 15 and minPrice 8.
            if (count == 0) {
                ps.agencyLevel = level;
                ps.price = p;
                ps.minPrice = p;
            } else {
                ps.price = Math.max(ps.price, p);
                ps.minPrice = Math.min(ps.minPrice, p);
            }
            count++;
        }
        // With none set, the type stays None, agencyLevel -1 and name null. For example, {0, 0, 9,
        // 0, 0, 0} gives One, level 2, price 9.
        if (count == 1) {
            ps.type = PriceStructureType.AgentPriceStructureTypeOne;
            // The name is looked up only for One, by indexing the stored level names with the
            // level.
            ps.name = AgencyLevelStore.loadLevels(context).get(ps.agencyLevel);
        } else if (count > 1) {
            ps.type = PriceStructureType.AgentPriceStructureTypeMany;
        }
        return ps;
    }

    /** The level's name and price put into format, e.g. "一级代理:12.5" for "%s:%s". */
    public String formatTierLabel(String format, int level) {
        // level must be 0 to 5. The price is formatted to two decimals.
        return String.format(format, AgencyLevelStore.loadLevels(context).get(level),
                AppHelper.formatDecimal(agencyPrices[level], 2));
    }
}
