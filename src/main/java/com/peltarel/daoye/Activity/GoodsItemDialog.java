/*
 * Edits one order line in a dialog: it shows the goods' cover, name, price, purchase price,
 * quantity, memo, up to two spec choices and a purchase status, then hands the line back to the
 * host activity. The item is passed in through newInstance, and onCreateView reads it to fill the
 * inputs and build the spec tag rows. Spec taps and purchase-status changes are written into that
 * same OrderItem at once. Price, purchase price, quantity, the two amounts and the memo are only
 * copied into it by validateInput when save or remove is pressed. The host activity must implement
 * GoodsItemDialogListener; it receives save, remove, edit and scan requests, and can push results
 * back through onImageSelected and appendMemo.
 */
package com.peltarel.daoye.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.ZeroFocusListener;
import com.peltarel.daoye.model.Asset;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.OrderItem;
import com.peltarel.daoye.model.OrderSettings;
import com.peltarel.daoye.model.SpecGroup;
import com.makeramen.roundedimageview.RoundedImageView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;
import me.kaede.tagview.Utils;

public class GoodsItemDialog extends DialogFragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; each handler checks it for null so
     * clicks after detach do nothing.
     */
    private GoodsItemDialogListener listener;
    private RoundedImageView coverImage;
    private TextView productName;
    private EditText priceInput;
    private EditText quantityInput;
    private EditText memoInput;
    /**
     * The line being edited; spec taps, purchase-status changes and validateInput all write into
     * this same object.
     */
    private OrderItem goodsItem;
    private Goods product;
    private Goods productDetail;
    private LinearLayout specHolder;
    private ViewGroup mainArea;
    private NestedScrollView scrollView;
    private View maskArea;
    private int selectedColor;
    private int unselectedColor;
    private ImageView scanButton;
    private ImageView editButton;
    private View coverArea;
    private EditText purchasePriceInput;
    private SegmentedGroup purchaseTypeGroup;
    /**
     * Purchase status as stored on the item: 0 does not need purchase, 1 needs purchase, 2
     * purchase complete.
     */
    private int purchaseType = 0;
    private boolean isNewItem = false;

    public interface GoodsItemDialogListener {
        void onSaveRequested(OrderItem goodsItem);

        void onRemoveRequested(OrderItem goodsItem);

        void onEditRequested(OrderItem goodsItem);

        void onScanRequested();
    }

    /**
     * Stores the item and flag directly on the instance; goodsItem must be non-null and carry a
     * Goods, since onCreateView reads from both without checks.
     */
    public static GoodsItemDialog newInstance(OrderItem goodsItem, boolean isNewItem) {
        GoodsItemDialog fragment = new GoodsItemDialog();
        fragment.goodsItem = goodsItem;
        fragment.isNewItem = isNewItem;

        return fragment;
    }

    /**
     * A null token is skipped; otherwise the soft keyboard is hidden for the window that owns the
     * token.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Returns true only when every check passes, and only then copies the inputs into goodsItem;
     * on failure an alert is shown and the item keeps its old values.
     */
    private boolean validateInput() {
        boolean ret = false;

        // The parsed quantity is truncated to an int, so an input that parses to 0.9 becomes 0 and
        // is rejected as less than one.
        int q = (int) AppHelper.parseNumber(quantityInput.getText().toString());
        if (q < 1) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("商品数量至少为1")
                    .setPositiveButton("确定", null)
                    .show();
        } else {
            // A spec is required only when the goods defines it and no value has been chosen for
            // it; spec1 is checked before spec2, so at most one alert appears.
            if (product.getSpec1() != null && AppHelper.isNullOrEmpty(goodsItem.getSpecSelected1())) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage(String.format("请选择\"%s\"", product.getSpec1().getLabel()))
                        .setPositiveButton("确定", null)
                        .show();
            } else if (product.getSpec2() != null && AppHelper.isNullOrEmpty(goodsItem.getSpecSelected2())) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage(String.format("请选择\"%s\"", product.getSpec2().getLabel()))
                        .setPositiveButton("确定", null)
                        .show();
            } else {
                goodsItem.setPrice(AppHelper.parseNumber(priceInput.getText().toString()));
                goodsItem.setPurchasePrice(AppHelper.parseNumber(purchasePriceInput.getText().toString()));
                goodsItem.setQuantity(q);
                // Both totals use the truncated quantity, e.g. price 12.5 with quantity 3 gives a
                // buyer amount of 37.5.
                goodsItem.setAmountBuyer(goodsItem.getPrice() * q);
                goodsItem.setAmountSeller(goodsItem.getPurchasePrice() * q);
                goodsItem.setMemo(memoInput.getText().toString());

                ret = true;
            }
        }

        return ret;
    }

    private final View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                hideKeyboard(v.getWindowToken());
            }
            // Returns false so the touch is not consumed and the view still gets its normal click
            // handling after the keyboard is hidden.
            return false;
        }
    };


    /**
     * A tag's own background wins; otherwise the drawable is built from the tag's colours, radius
     * and optional border in dp.
     */
    protected Drawable createTagBackground(Tag tag) {
        Drawable background;
        if (tag.background != null) {
            background = tag.background;
        } else {
            StateListDrawable sld = new StateListDrawable();
            background = sld;
            GradientDrawable gdNormal = new GradientDrawable();
            gdNormal.setColor(tag.layoutColor);
            gdNormal.setCornerRadius(tag.radius);
            if (tag.layoutBorderSize > 0)
                gdNormal.setStroke(Utils.dipToPx(getActivity(), tag.layoutBorderSize), tag.layoutBorderColor);

            GradientDrawable gdPress = new GradientDrawable();
            gdPress.setColor(tag.layoutColorPress);
            gdPress.setCornerRadius(tag.radius);
            // The pressed state is added before the empty state set, because a StateListDrawable
            // uses the first match and the empty set matches every state.
            sld.addState(new int[]{android.R.attr.state_pressed}, gdPress);
            sld.addState(new int[]{}, gdNormal);
        }

        return background;
    }

    /**
     * Index 0 binds spec1 and its current choice, index 1 binds spec2; the label and every value
     * become tags, and the current choice is drawn in selectedColor.
     */
    protected void addSpecRow(ViewGroup holder, final int index) {
        View specRow = LayoutInflater.from(getActivity()).inflate(R.layout.item_spec_in_goods_item_dialog, holder, false);
        TextView specName = (TextView) specRow.findViewById(R.id.tv_spec_name);
        final TagView tagView = (TagView) specRow.findViewById(R.id.tagview);
        final String currSel;
        final SpecGroup specGroup;

        if (index == 0) {
            specGroup = product.getSpec1();
            currSel = goodsItem.getSpecSelected1();
        } else if (index == 1) {
            specGroup = product.getSpec2();
            currSel = goodsItem.getSpecSelected2();
        } else {
            specGroup = null;
            currSel = "";
        }

        specName.setText(specGroup.getLabel());

        for (String item : specGroup.getItems()) {
            if (item.equals(currSel)) {
                tagView.addTag(new Tag(item, selectedColor));
            } else {
                tagView.addTag(new Tag(item, unselectedColor));
            }
        }

        tagView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position) {
                String tagName = tag.text;
                String prevSel = "";

                if (index == 0) {
                    prevSel = goodsItem.getSpecSelected1();
                } else if (index == 1) {
                    prevSel = goodsItem.getSpecSelected2();
                }

                // Tapping the tag that is already chosen does nothing, so a spec choice can be
                // changed but not cleared from here.
                if (!tagName.equals(prevSel)) {
                    if (index == 0) {
                        goodsItem.setSpecSelected1(tagName);
                    } else if (index == 1) {
                        goodsItem.setSpecSelected2(tagName);
                    }

                    updateTagColors(tagView, tagName);
                }
            }
        });

        holder.addView(specRow);
    }

    /**
     * Recolours every tag so that only selectedValue shows selectedColor. A child's view id is
     * treated as its tag's 1-based position, and children whose ids fall outside 1..tags.size()
     * are skipped.
     */
    protected void updateTagColors(TagView tagView, String selectedValue) {
        int count = tagView.getChildCount();
        List<Tag> tags = tagView.getTags();

        for (int i = 0; i < count; i++) {
            View childView = tagView.getChildAt(i);
            if (childView.getId() > 0 && childView.getId() < tags.size() + 1
                    ) {

                Tag tag = tags.get(childView.getId() - 1);
                tag.layoutColor = (tag.text.equals(selectedValue) ? selectedColor : unselectedColor);

                childView.setBackground(createTagBackground(tag));
            }
        }
    }

    /**
     * A null asset is ignored; otherwise the asset becomes the item's cover and is shown straight
     * away.
     */
    public void onImageSelected(Asset asset) {
        if (asset != null) {
            goodsItem.setGoodsCover(asset);
            loadCoverImage(asset.getFilePath());
        }
    }

    protected void loadCoverImage(String path) {
        // Requests a bitmap sampled toward 80 dp square, e.g. 240 by 240 pixels at density 3.
        int targetSize = (int)(80f * AppHelper.getScreenDensity(getActivity()));
        Bitmap bm = AppHelper.decodeSampledBitmap(path, targetSize, targetSize);
        coverImage.setImageBitmap(bm);
    }

    /**
     * Runs the same validation as save, so a remove is blocked by an invalid quantity or a missing
     * spec, and the item's fields are updated before the listener sees it.
     */
    public void onRemoveClicked(View v) {
        if (listener != null) {
            if (validateInput()) {
                listener.onRemoveRequested(goodsItem);
                dismiss();
            }
        }
    }

    public void onSaveClicked(View v) {
        if (listener != null) {
            if (validateInput()) {
                listener.onSaveRequested(goodsItem);
                dismiss();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // that names the activity.
            listener = (GoodsItemDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GoodsItemDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Keeps the keyboard hidden when the dialog opens and pans the window instead of resizing
        // it when the keyboard appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_goods_item_dialog, container, false);

        coverImage = (RoundedImageView) rootView.findViewById(R.id.iv_product_cover);
        productName = (TextView) rootView.findViewById(R.id.tv_product_name);
        quantityInput = (EditText) rootView.findViewById(R.id.et_quantity);
        priceInput = (EditText) rootView.findViewById(R.id.et_price);
        purchasePriceInput = (EditText) rootView.findViewById(R.id.et_purchase_price);
        memoInput = (EditText) rootView.findViewById(R.id.et_memo);
        specHolder = (LinearLayout) rootView.findViewById(R.id.spec_holder);
        mainArea = (ViewGroup) rootView.findViewById(R.id.main_area);
        maskArea = rootView.findViewById(R.id.mask_area);
        scrollView = (NestedScrollView) rootView.findViewById(R.id.scrollView);
        scanButton = (ImageView) rootView.findViewById(R.id.iv_scan_in_goods_item_frag);
        editButton = (ImageView) rootView.findViewById(R.id.iv_edit_in_goods_item_frag);
        coverArea = rootView.findViewById(R.id.cover_area_in_goods_item_frag);
        purchaseTypeGroup = (SegmentedGroup) rootView.findViewById(R.id.segmented_group_purchase_type);

        // A new item takes its purchase status from the saved order settings and writes it to the
        // item; an existing item keeps its own status.
        if (isNewItem) {
            purchaseType = new OrderSettings(getActivity()).getNewOrderNeedPurchase(getActivity());
            goodsItem.setPurchaseStatus(purchaseType);
        } else {
            purchaseType = goodsItem.getPurchaseStatus();
        }

        // The segment is checked before the change listener is attached further down, so this
        // initial check does not write back to the item. Any status other than 1 or 2 shows the
        // first segment.
        switch (purchaseType) {
            case 1:
                purchaseTypeGroup.check(R.id.btn_need_purchase);
                break;

            case 2:
                purchaseTypeGroup.check(R.id.btn_purchase_complete);
                break;

            default:
                purchaseTypeGroup.check(R.id.btn_dont_need_purchase);
                break;
        }

        Bitmap editBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mode_edit_white);
        AppHelper.showFilteredBitmap(editBitmap, editButton, getResources().getColor(R.color.txtComment));

        product = goodsItem.getGoods();
        // Detail is read by id for its first asset URL, which is used only when the item has no
        // cover of its own.
        productDetail = Goods.queryById(getActivity(), product.getId());
        Asset cover = goodsItem.getGoodsCover();

        // Cover priority is the item's own cover, then the detail's first asset URL, then the
        // placeholder; with no cover and no detail found, the image view is left as inflated.
        if (cover != null) {
            loadCoverImage(cover.getFilePath());
        } else if (productDetail != null) {
            String url = productDetail.getFirstAssetUrl();
            if (url != null) {
                loadCoverImage(url);
            } else {
                Bitmap bm = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.panda_place_holder);
                coverImage.setImageBitmap(bm);
            }
        }

        productName.setText(product.getProductName());

        priceInput.setText(AppHelper.formatDecimal(goodsItem.getPrice(), 2));
        purchasePriceInput.setText(AppHelper.formatDecimal(goodsItem.getPurchasePrice(), 2));
        quantityInput.setText(AppHelper.formatDecimal(goodsItem.getQuantity(), 2));
        memoInput.setText(goodsItem.getMemo());

        // Both colours must be set before addSpecRow runs, because the tags are created with them.
        selectedColor = rootView.getResources().getColor(R.color.colorAccent);
        unselectedColor = Color.LTGRAY;

        // A spec2 row is added only when spec1 exists, and rows are added in spec order.
        if (product.getSpec1() != null) {
            addSpecRow(specHolder, 0);

            if (product.getSpec2() != null) {
                addSpecRow(specHolder, 1);
            }
        }


        // Scroll to the end of the content when it is taller than the screen,
        // otherwise grow the mask area so the dialog fills the screen height.
        mainArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int contentHeight = mainArea.getMeasuredHeight();
                int maxHeight = AppHelper.getScreenHeight(getActivity());
                ViewGroup.LayoutParams maskParams = maskArea.getLayoutParams();

                // Scrolls only when content fills the screen and the mask is no taller than the
                // overflow. Otherwise the mask grows by the gap, e.g. screen 1920, content 1500,
                // mask 0 gives a 420 mask; once the content fills the screen it is left alone.
                if (maxHeight <= contentHeight && maskParams.height <= contentHeight - maxHeight) {
                    scrollView.scrollTo(0, contentHeight - maxHeight);
                } else if (contentHeight != maxHeight) {
                    maskParams.height = maskParams.height + maxHeight - contentHeight;
                    maskArea.setLayoutParams(maskParams);
                }
            }
        });

        coverImage.setOnTouchListener(hideKeyboardListener);
        rootView.findViewById(R.id.modal_view_header_holder).setOnTouchListener(hideKeyboardListener);

        rootView.findViewById(R.id.iv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked(v);
            }
        });

        rootView.findViewById(R.id.iv_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveClicked(v);
            }
        });

        // Tapping outside the content dismisses without calling the listener; only changes already
        // written into the item stay on it.
        rootView.findViewById(R.id.mask_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onScanRequested();
                }
            }
        });

        // Tapping the cover area asks the host to edit this item; the dialog stays open.
        coverArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditRequested(goodsItem);
                }
            }
        });

        // Both price fields share one listener instance; it is created by the field initializer
        // when the fragment is constructed, so it already exists here.
        priceInput.setOnFocusChangeListener(zeroFocusListener);
        purchasePriceInput.setOnFocusChangeListener(zeroFocusListener);

        purchaseTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unrecognised id keeps the previous purchaseType, which is then written to the
                // item again.
                switch (checkedId) {
                    case R.id.btn_dont_need_purchase:
                        purchaseType = 0;
                        break;

                    case R.id.btn_need_purchase:
                        purchaseType = 1;
                        break;

                    case R.id.btn_purchase_complete:
                        purchaseType = 2;
                        break;

                }
                if (goodsItem != null) {
                    goodsItem.setPurchaseStatus(purchaseType);
                }
            }
        });

        return rootView;
    }

    /**
     * Does nothing before the view exists; otherwise the text is added after whatever is already
     * in the memo field.
     */
    public void appendMemo(String memoInfo) {
        if (memoInput != null) {
            memoInput.append(memoInfo);
        }
    }

    private ZeroFocusListener zeroFocusListener = new ZeroFocusListener();

}
