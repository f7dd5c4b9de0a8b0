package com.peltarel.daoye;

import static com.peltarel.daoye.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.peltarel.daoye.Activity.GoodsCategoryActivity;
import com.peltarel.daoye.Activity.GoodsDetailActivity;
import com.peltarel.daoye.Activity.GoodsSpecEditActivity;
import com.peltarel.daoye.Activity.MainActivity;
import com.peltarel.daoye.model.Goods;
import com.peltarel.daoye.model.GoodsCategory;
import com.peltarel.daoye.model.SkuPrice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The tall screen lays out enough rows for getChildAt, which only sees attached views, to reach
 * every row used here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class GoodsTest {

    /**
     * Spec items are entered one per line.
     */
    static void addSpec(GoodsDetailActivity editor, String name, String items) {
        editor.onSpecNewClicked(null);
        GoodsSpecEditActivity spec = open(editor, GoodsSpecEditActivity.class);
        type(spec, R.id.et_spec_name, name);
        type(spec, R.id.et_spec_items, items);
        clickMenu(spec, R.id.action_save);
        returnResult(editor, spec);
    }

    /**
     * The index counts laid-out rows, not adapter positions.
     */
    static View priceRow(GoodsDetailActivity editor, int index) {
        return ((RecyclerView) editor.findViewById(R.id.recycler_price_for_spec)).getChildAt(index);
    }

    /** Ticks the given combinations in the spec picker of one price group and confirms. */
    static void pickSpecs(GoodsDetailActivity editor, int group, String... specs) {
        // Tapping the row's spec holder opens the picker dialog fragment tagged
        // "specPickerDialog".
        click(priceRow(editor, group), R.id.spec_holder);
        View picker = editor.getFragmentManager().findFragmentByTag("specPickerDialog").getView();
        ViewGroup tags = (ViewGroup) picker.findViewById(R.id.tagview);
        for (String spec : specs) {
            for (int i = 0; i < tags.getChildCount(); i++) {
                // Tags match on their full text; with two specs, a tag is a combination such as "红
                // - S". Text with no matching tag is passed over.
                if (((android.widget.TextView) tags.getChildAt(i)).getText().toString().equals(spec)) tags.getChildAt(i).performClick();
            }
        }
        click(picker, R.id.tv_save);
    }

    /** A goods with colour and size specs, priced 10 for red and 12 for blue, saved through the editor. */
    static GoodsDetailActivity newGoodsWithTwoSpecs(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        GoodsDetailActivity editor = start(GoodsDetailActivity.class, nextStarted(main));
        type(editor, R.id.et_name, "茶杯");
        addSpec(editor, "颜色", "红\n蓝");
        addSpec(editor, "尺码", "S\nM");
        pickSpecs(editor, 0, "红 - S", "红 - M");
        // Group 1 only exists after a second price row is added and laid out.
        editor.onSpecPriceNewClicked(null);
        idle();
        pickSpecs(editor, 1, "蓝 - S", "蓝 - M");
        type(priceRow(editor, 0), R.id.et_price, "10");
        type(priceRow(editor, 1), R.id.et_price, "12");
        return editor;
    }

    static Goods onlyGoods() {
        ArrayList<Goods> all = Goods.queryAll(RuntimeEnvironment.getApplication());
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void goodsWithTwoSpecsAndPricesIsSavedAndListed() {
        MainActivity main = start(MainActivity.class);
        GoodsDetailActivity editor = newGoodsWithTwoSpecs(main);
        clickMenu(editor, R.id.action_save);
        // 107 is the result code of a saved goods.
        assertEquals(107, shadowOf(editor).getResultCode());

        Goods goods = onlyGoods();
        assertEquals("颜色", goods.getSpec1().getLabel());
        assertEquals("尺码", goods.getSpec2().getLabel());
        assertTrue(goods.isUseSkuPrice());
        ArrayList<SkuPrice> prices = goods.getSkuPrices();
        assertEquals(2, prices.size());
        // The combinations of a group are joined by commas in picker order.
        assertEquals("红 - S,红 - M", prices.get(0).joinSpecs());
        assertEquals(10, prices.get(0).getPrice(), 0.001);
        assertEquals(12, prices.get(1).getPrice(), 0.001);

        // A freshly started main screen lists the goods with its second group and price.
        String shown = texts(start(MainActivity.class).findViewById(R.id.recycler_goods));
        assertTrue(shown, shown.contains("茶杯") && shown.contains("蓝 - S,蓝 - M") && shown.contains("12"));

        // A picker recreated with its screen, as on rotation, shows the same values.
        org.robolectric.android.controller.ActivityController<GoodsDetailActivity> turned =
                org.robolectric.Robolectric.buildActivity(GoodsDetailActivity.class).setup();
        addSpec(turned.get(), "颜色", "红\n蓝");
        click(priceRow(turned.get(), 0), R.id.spec_holder);
        // The screen is recreated and left to idle so the restored dialog fragment is attached
        // before it is looked up. Two colour values give two tags.
        turned.recreate();
        idle();
        View picker = turned.get().getFragmentManager().findFragmentByTag("specPickerDialog").getView();
        assertEquals(2, ((ViewGroup) picker.findViewById(R.id.tagview)).getChildCount());
    }

    @Test
    public void saveIsRefusedOnEmptyNameUnpricedCombinationsAndGroupsWithoutSpecs() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.fab).performClick();
        GoodsDetailActivity editor = start(GoodsDetailActivity.class, nextStarted(main));
        clickMenu(editor, R.id.action_save);
        assertEquals("请填写商品名称", ShadowToast.getTextOfLatestToast());

        type(editor, R.id.et_name, "茶杯");
        addSpec(editor, "颜色", "红\n蓝");
        // Only red gets a price, so blue is left unpriced.
        pickSpecs(editor, 0, "红");
        clickMenu(editor, R.id.action_save);
        assertEquals("还有一些规格没有被分配价格，请检查\"规格与售价\"", ShadowToast.getTextOfLatestToast());

        // Two groups are added and only the second gets specs. The message counts groups from 1,
        // so the empty one is the 3rd.
        editor.onSpecPriceNewClicked(null);
        idle();
        editor.onSpecPriceNewClicked(null);
        idle();
        pickSpecs(editor, 1, "蓝");
        clickMenu(editor, R.id.action_save);
        assertEquals("第3个价格分组没有选择对应的规格", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // A refused save stores nothing.
        assertTrue(Goods.queryAll(editor).isEmpty());
    }

    @Test
    public void editedGoodsShowsItsNewNameAndPrice() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.fab).performClick();
        GoodsDetailActivity editor = start(GoodsDetailActivity.class, nextStarted(main));
        type(editor, R.id.et_name, "茶杯");
        // Without specs, row 0 alone holds the goods' price.
        type(priceRow(editor, 0), R.id.et_price, "8");
        clickMenu(editor, R.id.action_save);

        main = start(MainActivity.class);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_goods);
        list.getChildAt(0).performClick();
        editor = start(GoodsDetailActivity.class, nextStarted(main));
        assertEquals("茶杯", ((EditText) editor.findViewById(R.id.et_name)).getText().toString());
        type(editor, R.id.et_name, "茶壶");
        type(priceRow(editor, 0), R.id.et_price, "9.5");
        clickMenu(editor, R.id.action_save);

        // onlyGoods asserts there is a single record, so the edit updated the goods instead of
        // adding one.
        assertEquals("茶壶", onlyGoods().getProductName());
        assertEquals(9.5, onlyGoods().getPrice(), 0.001);
        String shown = texts(start(MainActivity.class).findViewById(R.id.recycler_goods));
        assertTrue(shown, shown.contains("茶壶") && shown.contains("9.5"));
    }

    static Goods saveGoods(String name, int categoryId) {
        Goods goods = new Goods(RuntimeEnvironment.getApplication());
        goods.setProductName(name);
        goods.setCategoryId(categoryId);
        goods.setAssetIds(new ArrayList<Integer>());
        goods.save();
        return goods;
    }

    @Test
    public void searchFindsGoodsByName() {
        saveGoods("茶杯", 0);
        saveGoods("咖啡", 0);
        MainActivity main = start(MainActivity.class);
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) android.support.v4.view.MenuItemCompat
                .getActionView(clickMenu(main, R.id.action_search).findItem(R.id.action_search));
        search.setIconified(false);
        // The name matches on a substring while the query is typed, without submitting it.
        search.setQuery("咖", false);
        idle();
        String shown = texts(main.findViewById(R.id.recycler_goods));
        assertTrue(shown, shown.contains("咖啡") && !shown.contains("茶杯"));
    }

    @Test
    public void categoriesAreAddedFilteredByAndRemoved() {
        GoodsCategoryActivity screen = start(GoodsCategoryActivity.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_categories);
        list.getChildAt(0).findViewById(R.id.tv_btn_add_l1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("饮品");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        list.getChildAt(2).findViewById(R.id.tv_btn_add_l2).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("茶");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        GoodsCategory l1 = GoodsCategory.queryAll(screen).get(0);
        GoodsCategory l2 = GoodsCategory.queryByParent(screen, l1.getId()).get(0);
        assertEquals("饮品 - 茶", l2.getFullPath());

        GoodsDetailActivity editor = start(GoodsDetailActivity.class);
        type(editor, R.id.et_name, "龙井");
        click(editor, R.id.row_goods_category);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup columns = (ViewGroup) shadowOf(picker).getView();
        ((android.widget.NumberPicker) columns.getChildAt(0)).setValue(1);
        ((android.widget.NumberPicker) columns.getChildAt(1)).setValue(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(texts(editor.findViewById(R.id.row_goods_category)).contains("饮品 - 茶"));
        clickMenu(editor, R.id.action_save);
        // A goods with category 0 has no category and must drop out of the filter.
        saveGoods("雨伞", 0);
        MainActivity main = start(MainActivity.class);
        click(main, R.id.holder_filter_l1);
        View filter = main.getFragmentManager().findFragmentByTag("FilterL1Dialog").getView();
        ((RecyclerView) filter.findViewById(R.id.recycler_filter)).getChildAt(0).performClick();
        click(filter, R.id.tv_ok);
        String shown = texts(main.findViewById(R.id.recycler_goods));
        assertTrue(shown, shown.contains("龙井") && !shown.contains("雨伞"));

        list = (RecyclerView) start(GoodsCategoryActivity.class).findViewById(R.id.recycler_categories);
        // Removing the level-1 category also removes its child and resets the goods' category to
        // 0, as the two asserts show.
        list.getChildAt(1).findViewById(R.id.iv_remove).performClick();
        idle();
        assertTrue(GoodsCategory.queryAll(screen).isEmpty());
        assertEquals(0, Goods.queryAll(screen).get(0).getCategoryId());
    }

    @Test
    public void goodsIsDeletedFromTheContextMenu() {
        saveGoods("茶杯", 0);
        saveGoods("咖啡", 0);
        MainActivity main = start(MainActivity.class);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_goods);
        list.getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("咖啡", onlyGoods().getProductName());
        String shown = texts(list);
        assertTrue(shown, shown.contains("咖啡") && !shown.contains("茶杯"));
    }

    static String picture(String name, int color) throws Exception {
        java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        java.io.File file = new java.io.File(dir, name);
        // A 1500 × 1000 JPEG at quality 90, large enough for the scaling checked at the end.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(1500, 1000, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    @Test
    public void photosArePickedCompressedReorderedAndSaved() throws Exception {
        picture("a.jpg", 0xffff0000);
        picture("b.jpg", 0xff0000ff);
        GoodsDetailActivity editor = start(GoodsDetailActivity.class);
        type(editor, R.id.et_name, "茶杯");
        RecyclerView gallery = (RecyclerView) editor.findViewById(R.id.goods_pics);
        gallery.getChildAt(0).performClick();
        com.wq.photo.PhotoPickActivity picker = open(editor, com.wq.photo.PhotoPickActivity.class);
        android.widget.ListView files = (android.widget.ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        files.setItemChecked(0, true);
        files.setItemChecked(1, true);
        clickMenu(picker, 1);
        returnResult(editor, picker);
        // The count is the two picked photos plus the tile that opens the picker.
        assertEquals(3, gallery.getAdapter().getItemCount());

        // Swapping positions 0 and 1 reverses the stored order, so ids 1, 2 are saved as 2, 1.
        new com.peltarel.daoye.Utility.ItemDragCallback().onMove(gallery,
                gallery.findViewHolderForAdapterPosition(0), gallery.findViewHolderForAdapterPosition(1));
        clickMenu(editor, R.id.action_save);

        Goods goods = onlyGoods();
        assertEquals(new ArrayList<>(java.util.Arrays.asList(2, 1)), goods.getAssetIds());
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(goods.getFirstAssetUrl(), size);
        // The 1500-pixel source is stored 750 wide, so pictures are scaled down when saved.
        assertEquals(750, size.outWidth);
    }

    @Test
    public void agencyPricesAreClassifiedAsNoneOneOrMany() {
        com.peltarel.daoye.model.AgencyLevelStore.reloadLevels(RuntimeEnvironment.getApplication());
        SkuPrice price = new SkuPrice(RuntimeEnvironment.getApplication());
        // With no agency price set, the structure is None.
        assertEquals(com.peltarel.daoye.model.ContextEntity.PriceStructureType.AgentPriceStructureTypeNone, price.getPriceStructure().type);
        // A single agency price makes the structure One. Price 3 is level index 2, named 三级代理.
        price.setAgencyPrice3(30);
        com.peltarel.daoye.model.ContextEntity.PriceStructure one = price.getPriceStructure();
        assertEquals(com.peltarel.daoye.model.ContextEntity.PriceStructureType.AgentPriceStructureTypeOne, one.type);
        assertEquals(2, one.agencyLevel);
        assertEquals("三级代理", one.name);
        price.setAgencyPrice5(20);
        price.setAgencyPrice(40);
        // With 40, 30 and 20 set, the structure is Many, with price 40 and minPrice 20 as the top
        // and bottom.
        com.peltarel.daoye.model.ContextEntity.PriceStructure many = price.getPriceStructure();
        assertEquals(com.peltarel.daoye.model.ContextEntity.PriceStructureType.AgentPriceStructureTypeMany, many.type);
        assertEquals(40, many.price, 0.001);
        assertEquals(20, many.minPrice, 0.001);
        // Tier index 4 is the fifth level; its name and price fill the format.
        assertEquals("五级代理:20", price.formatTierLabel("%s:%s", 4));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void allPicturesAreSavedToTheGalleryAndWeChatIsOffered() throws Exception {
        picture("a.jpg", 0xffff0000);
        GoodsDetailActivity editor = start(GoodsDetailActivity.class);
        ((RecyclerView) editor.findViewById(R.id.goods_pics)).getChildAt(0).performClick();
        com.wq.photo.PhotoPickActivity picker = open(editor, com.wq.photo.PhotoPickActivity.class);
        ((android.widget.ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).setItemChecked(0, true);
        clickMenu(picker, 1);
        returnResult(editor, picker);
        type(editor, R.id.et_name, "茶杯");
        clickMenu(editor, R.id.action_save);
        // Reopening with goodsId makes the editor work on the saved goods and its stored picture.
        editor = start(GoodsDetailActivity.class, new Intent().putExtra("goodsId", onlyGoods().getId()));
        editor.findViewById(R.id.et_desc).requestFocus();
        com.peltarel.daoye.Activity.GoodsDescActivity desc = open(editor, com.peltarel.daoye.Activity.GoodsDescActivity.class);
        type(desc, R.id.et_desc, "好茶杯");
        clickMenu(desc, R.id.action_save);
        returnResult(editor, desc);

        clickMenu(editor, R.id.action_save_all_pics);
        // The offer dialog only appears once the pictures have been written, so the test waits for
        // it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "微信助手".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) editor.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // Accepting the offer copies the description to the clipboard, and the saved pictures are
        // announced to the media scanner.
        assertEquals("好茶杯", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
    }
}
