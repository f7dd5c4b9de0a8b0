/*
 * Lists every shipping package and opens PackageDetailActivity for the chosen one, or with no
 * package id for a new one. The list is read again from ShipPackage.listAll on every onResume, so
 * coming back from the detail screen shows saved changes. The packages field always holds the same
 * list the adapter was given, so click positions index straight into it.
 */
package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.adapter.PackageAdapter;
import com.peltarel.daoye.model.ShipPackage;
import com.peltarel.daoye.widget.ContextMenuRecyclerView;
import com.peltarel.daoye.widget.SpaceItemDecoration;

import java.util.ArrayList;

public class PackageListActivity extends BaseActivity {

    private FloatingActionButton addButton;
    private PackageAdapter packageAdapter;
    private ContextMenuRecyclerView packageRecycler;
    private ArrayList<ShipPackage> packages;

    /**
     * This needs packageAdapter, which onCreate creates. The field and the adapter get the same
     * new list together, so an adapter position matches an index in packages.
     */
    public void reloadPackages() {
        packages = ShipPackage.listAll(this);
        packageAdapter.setPackages(packages);
        packageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_list);
        setToolbarTitle("拼箱列表");

        addButton = (FloatingActionButton) findViewById(R.id.btn_add);

        packageRecycler = (ContextMenuRecyclerView) findViewById(R.id.recycler_packages);
        packageRecycler.setLayoutManager(new LinearLayoutManager(this));
        packageAdapter = new PackageAdapter(this);
        packageRecycler.setAdapter(packageAdapter);
        packageRecycler.addItemDecoration(new SpaceItemDecoration(16));
        packageAdapter.setClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position comes from the adapter, which holds this same list after
                // reloadPackages.
                ShipPackage selectedPackage = packages.get(position);
                Intent detailIntent = new Intent(PackageListActivity.this, PackageDetailActivity.class);
                detailIntent.putExtra("packageId", selectedPackage.getId());
                startActivity(detailIntent);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No packageId extra is passed, so PackageDetailActivity reads the default 0 and
                // starts a new package.
                Intent detailIntent = new Intent(PackageListActivity.this, PackageDetailActivity.class);
                startActivity(detailIntent);
            }
        });

        // This registers the recycler for context menus so long presses on package rows can open
        // one.
        registerForContextMenu(packageRecycler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this call is both the first load and the
        // refresh after the detail screen closes.
        reloadPackages();
    }
}
