package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.User;

/**
 * Home screen: the goods, orders and statistics tabs, the floating button that the shown tab
 * answers, the search view the tabs filter by, and a menu of the screens nothing else opens.
 */
public class MainActivity extends BaseActivity {

    /**
     * Indexed by tab position, so the order must match the tabs added below. Each fragment is
     * created once and reused on every switch.
     */
    private final BaseFragment[] tabs = {new GoodsListFragment(), new OrderListFragment(), new StatFragment()};
    private TabLayout tabLayout;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The home screen has no up arrow.
        actionBar.setDisplayHomeAsUpEnabled(false);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's meaning belongs to the fragment now shown.
                BaseFragment tab = currentTab();
                if (tab != null) {
                    tab.onFABClicked(fab);
                }
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText("商品"));
        tabLayout.addTab(tabLayout.newTab().setText("订单"));
        tabLayout.addTab(tabLayout.newTab().setText("统计"));
        // Added after the tabs, so selecting the first tab while adding it did not reach this
        // listener.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The first tab is already selected without a callback, so its fragment is shown by hand.
        showTab(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays null for items not handled here, which then go to the superclass.
        Class<?> screen = null;
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.action_categories: screen = GoodsCategoryActivity.class; break;
            case R.id.action_currencies: screen = CurrencyListActivity.class; break;
            case R.id.action_agency_levels: screen = AgencyLevelListActivity.class; break;
            case R.id.action_flag_names: screen = OrderFlagColorActivity.class; break;
            case R.id.action_vip: screen = VipUpdateActivity.class; break;
            case R.id.action_pattern_lock:
                screen = PatternLockActivity.class;
                // True only when no pattern is saved.
                intent.putExtra("shouldLock", AppHelper.getPatternLock(this) == null);
                break;
            case R.id.action_account:
                // With no stored user the login screen opens instead of the profile settings.
                screen = User.loadCurrent(this) == null ? LoginActivity.class : ProfileSettingActivity.class;
                break;
            case R.id.action_pattern_lock_delay:
                // The checked state is flipped and saved here, and no screen is opened.
                item.setChecked(!item.isChecked());
                AppHelper.savePatternLockDelayEnabled(this, item.isChecked());
                return true;
        }
        if (screen == null) {
            return super.onOptionsItemSelected(item);
        }
        // The intent was built before the switch, so extras set in a case go with it.
        startActivity(intent.setClass(this, screen));
        return true;
    }

    private BaseFragment currentTab() {
        // Valid only while a tab is selected, since getSelectedTabPosition gives -1 when none is.
        return tabs[tabLayout.getSelectedTabPosition()];
    }

    private void showTab(int position) {
        if (tabs[position] != null) {
            // replace swaps whatever fragment the container holds for this one.
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, tabs[position]).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Restored from the saved setting each time the menu is built.
        menu.findItem(R.id.action_pattern_lock_delay).setChecked(AppHelper.isPatternLockDelayEnabled(this));
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                BaseFragment tab = currentTab();
                // Order tabs use their own query hooks and other tabs use BaseFragment's.
                // Returning false leaves SearchView's default handling in place.
                if (tab instanceof OrderListBase) {
                    return ((OrderListBase) tab).onQuerySubmit(query);
                }
                return tab != null && tab.onSearchSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                BaseFragment tab = currentTab();
                if (tab instanceof OrderListBase) {
                    return ((OrderListBase) tab).onQueryChange(newText);
                }
                return tab != null && tab.onSearchTextChange(newText);
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search lets the shown tab drop its text filter.
                BaseFragment tab = currentTab();
                if (tab instanceof OrderListBase) {
                    ((OrderListBase) tab).onSearchClosed();
                } else if (tab != null) {
                    tab.onSearchCleared();
                }
                return true;
            }
        });
        return true;
    }
}
