/*
 * Shows an editable list of per-SKU prices, each row holding a purchase price field, a sale price
 * field, an agent price summary, a spec label and action icons. Typing into either field writes
 * the parsed number back into the SkuPrice at that row's position through a TextWatcher owned by
 * the holder. A purchase-price edit also resets the entry's currency data and redraws the field's
 * hint. createHolder wires every icon and holder tap to the SpecActionListener using the holder's
 * current position, and bindHolder refreshes that position, the watchers' positions and the field
 * text on every bind.
 */
package com.peltarel.daoye.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.ZeroFocusListener;
import com.peltarel.daoye.model.ApiConfig;
import com.peltarel.daoye.model.ContextEntity;
import com.peltarel.daoye.model.SkuPrice;

import java.util.ArrayList;

public class SpecPriceAdapter extends RecyclerView.Adapter {
    /**
     * The SkuPrice objects in this list are edited in place by the watchers, so whoever passed the
     * list sees typed values without a separate save step.
     */
    private ArrayList<SkuPrice> prices;
    private Context context;
    private SpecActionListener specListener;
    /**
     * False shows a fixed label in place of each row's spec text; true shows the specs joined by
     * SkuPrice.joinSpecs.
     */
    private boolean showAllSpecs = false;
    /**
     * One listener instance is shared by both price fields of every row.
     */
    private ZeroFocusListener focusListener = new ZeroFocusListener();

    public static class SpecViewHolder extends RecyclerView.ViewHolder {
        public EditText purchasePriceEdit;
        public EditText priceEdit;
        public TextView agentPriceText;
        public TextView skuText;
        public TextInputLayout purchasePriceLayout;
        public ImageView removeIcon;
        public ImageView priceCalcIcon;
        public ImageView costCalcIcon;
        public ViewGroup agentPriceHolder;
        public ViewGroup specHolder;

        /**
         * Updated on every bind and read by the click handlers at tap time, so taps report the row
         * last bound rather than the one at creation.
         */
        private int position = 0;
        private PurchasePriceWatcher purchaseWatcher;
        public PriceWatcher priceWatcher;

        public SpecViewHolder(View view) {
            super(view);
            purchasePriceEdit = (EditText)view.findViewById(R.id.et_purchase_price);
            priceEdit = (EditText)view.findViewById(R.id.et_price);
            purchasePriceLayout = (TextInputLayout)view.findViewById(R.id.til_purchase_price);
            agentPriceText = (TextView)view.findViewById(R.id.tv_agent_price);
            removeIcon = (ImageView)view.findViewById(R.id.iv_remove);
            priceCalcIcon = (ImageView)view.findViewById(R.id.iv_price_calc);
            costCalcIcon = (ImageView)view.findViewById(R.id.iv_cost_calc);
            specHolder = (ViewGroup)view.findViewById(R.id.spec_holder);
            agentPriceHolder = (ViewGroup)view.findViewById(R.id.agent_price_holder);
            skuText = (TextView)view.findViewById(R.id.tv_sku_for_price);
        }
    }

    /**
     * Writes the sale price text into the model at its position as it is typed; there is one
     * instance per holder, re-pointed on every bind.
     */
    protected class PriceWatcher implements TextWatcher {
        private int position;
        private SpecViewHolder holder;

        public void setPosition(int position) {
            this.position = position;
        }
        public void setHolder(SpecViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A null entry at the position is skipped; otherwise the whole current text is parsed
            // on each change and replaces the model's price.
            SkuPrice sp = prices.get(position);
            if(sp != null) {
                sp.setPrice(AppHelper.parseNumber(s.toString()));
            }
        }
    }


    protected class PurchasePriceWatcher implements TextWatcher {
        private int position;
        private SpecViewHolder holder;

        public void setPosition(int position) {
            this.position = position;
        }
        public void setHolder(SpecViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing a purchase price by hand switches the entry to currency id 0 and clears the
            // original discount and fee, so the redrawn hint shows the plain currency note instead
            // of the conversion formula.
            SkuPrice sp = prices.get(position);
            if(sp != null) {
                sp.setCurrencyId(0);
                sp.setCurrencyName("人民币");
                sp.setPurchasePrice(AppHelper.parseNumber(s.toString()));
                sp.setOriginalDiscount(0);
                sp.setFee(0);
                updateHint(holder, sp);
            }
        }
    }

    /**
     * A range structure shows "minPrice - price", a single structure shows "price (name)", and any
     * other type keeps the default text; for example minPrice 10 and price 12 give the two
     * formatted values joined by " - ".
     */
    private String describePrice(ContextEntity agent) {
        String priceText = "无";
        ContextEntity.PriceStructure ps = agent.getPriceStructure();
        if(ps.type == ContextEntity.PriceStructureType.AgentPriceStructureTypeMany) {
            priceText = String.format("%s - %s",
                AppHelper.formatDecimal(ps.minPrice,2),
                AppHelper.formatDecimal(ps.price,2));
        }
        if(ps.type == ContextEntity.PriceStructureType.AgentPriceStructureTypeOne) {
            priceText = String.format("%s (%s)",
                AppHelper.formatDecimal(ps.price, 2), ps.name);
        }
        return priceText;
    }

    public SpecPriceAdapter(Context context) {
        this.context = context;
    }

    /**
     * The click handlers capture the final holder and read its position at tap time, so they
     * follow the holder when it is rebound to another row.
     */
    public SpecViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_price_for_spec_in_goods_detail, parent, false);
        final SpecViewHolder holder = new SpecViewHolder(view);

        // Each holder gets its own pair of watchers once here; bindHolder only re-targets them.
        holder.purchaseWatcher = new PurchasePriceWatcher();
        holder.priceWatcher = new PriceWatcher();

        holder.costCalcIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (specListener != null) {
                    specListener.onCostCalc(holder.position);
                }
            }
        });

        holder.priceCalcIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (specListener != null) {
                    specListener.onPriceCalc(holder.position);
                }
            }
        });

        holder.agentPriceHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (specListener != null) {
                    specListener.onAgentPriceClick(holder.position);
                }
            }
        });

        holder.specHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (specListener != null) {
                    specListener.onSpecClick(holder.position);
                }
            }
        });

        holder.removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (specListener != null) {
                    specListener.onRemoveClick(holder.position);
                }
            }
        });

        holder.purchasePriceEdit.setOnFocusChangeListener(focusListener);
        holder.priceEdit.setOnFocusChangeListener(focusListener);

        return holder;
    }

    public void setSpecListener(SpecActionListener listener) {
        specListener = listener;
    }

    public void bindHolder(SpecViewHolder holder, final int position) {
        SkuPrice p = prices.get(position);

        // SkuPrice is passed where describePrice takes a ContextEntity, so the entry's own price
        // structure supplies the agent price text.
        holder.agentPriceText.setText(describePrice(p));

        // With more than one entry, each row is tinted from the palette by position modulo its
        // length, so with a 4-color palette position 5 uses color 1; a single entry gets a white
        // background and no remove icon, so the last remaining entry offers no remove action.
        if(getItemCount() > 1) {
            holder.itemView.setBackgroundColor(ApiConfig.colorPalette[position % ApiConfig.colorPalette.length]);
            holder.removeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
            holder.removeIcon.setVisibility(View.GONE);
        }

        holder.position = position;
        holder.purchaseWatcher.setPosition(position);
        holder.purchaseWatcher.setHolder(holder);
        holder.priceWatcher.setPosition(position);
        holder.priceWatcher.setHolder(holder);

        // detach the watchers while filling in the values so the model is not rewritten
        holder.purchasePriceEdit.removeTextChangedListener(holder.purchaseWatcher);
        holder.purchasePriceEdit.setText(AppHelper.formatDecimal(p.getPurchasePrice(), 2));
        holder.purchasePriceEdit.addTextChangedListener(holder.purchaseWatcher);

        holder.priceEdit.removeTextChangedListener(holder.priceWatcher);
        holder.priceEdit.setText(AppHelper.formatDecimal(p.getPrice(), 2));
        holder.priceEdit.addTextChangedListener(holder.priceWatcher);

        if(!showAllSpecs) {
            holder.skuText.setText("全部规格");
        } else {
            holder.skuText.setText(p.joinSpecs());
        }
        // Runs after the fields are filled so the hint matches the currency of the entry just
        // bound.
        updateHint(holder, p);
    }

    /**
     * Currency id 0 gives the fixed local-currency note; any other id shows the conversion as
     * "(original price - discount%) × rate + fee", with the rate at six decimals. For example,
     * original price 100, discount 10, rate 0.5 and fee 3 read as "(100 - 10%) × 0.5 + 3", each
     * value formatted by AppHelper. The doubled percent sign in the format yields one literal "%".
     */
    protected void updateHint(SpecViewHolder holder, SkuPrice p) {
        String currencyDescription = "(当前使用人民币计价)";
        if(p.getCurrencyId()!= 0) {
            currencyDescription = String.format("(%s - %s%%) × %s + %s",
                AppHelper.formatDecimal(p.getOriginalPrice(), 2),
                AppHelper.formatDecimal(p.getOriginalDiscount(), 2),
                AppHelper.formatDecimal(p.getCurrencyRate(), 6),
                AppHelper.formatDecimal(p.getFee(), 2));
        }
        String hint = String.format("进价 %s", currencyDescription);
        holder.purchasePriceLayout.setHint(hint);
    }

    /**
     * The watchers read from this same reference, and it must be set before the list asks for the
     * item count.
     */
    public void setPrices(ArrayList<SkuPrice> prices) {
        this.prices = prices;
    }

    public void setShowAllSpecs(boolean showAllSpecs) {
        this.showAllSpecs = showAllSpecs;
    }

    @Override
    public int getItemCount() { return prices.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SpecViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Each callback gets the holder's position at the moment of the tap, which is the position it
     * was last bound to.
     */
    public interface SpecActionListener {
        void onRemoveClick(int position);
        void onCostCalc(int position);
        void onPriceCalc(int position);
        void onAgentPriceClick(int position);
        void onSpecClick(int position);
    }

}
