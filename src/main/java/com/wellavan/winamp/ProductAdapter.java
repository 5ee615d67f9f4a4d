/*
 * Turns each Product into a one-line row using the platform's simple_list_item_1 layout, whose
 * root is a TextView, and colours the row from MainActivity's static state: the playing mark from
 * CurrentGuidId and the folder mark from category's selection.
 */
package com.wellavan.winamp;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each product's title, marking the playing song and the selected folders.
 */
public class ProductAdapter extends ArrayAdapter<Product> {

    public static final int PLAYING_COLOR = Color.rgb(255, 183, 77);
    public static final int SELECTED_FOLDER_COLOR = Color.rgb(144, 202, 249);

    public ProductAdapter(Context context, List<Product> products) {
        super(context, android.R.layout.simple_list_item_1, products);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        Product product = getItem(position);
        row.setText(product.getTitle());
        // The playing mark is checked first and wins; otherwise only folder rows can match the
        // selection, since it holds folder objects.
        if (product.getGuidId().equals(MainActivity.CurrentGuidId)) {
            row.setBackgroundColor(PLAYING_COLOR);
        } else if (MainActivity.category.getSelectedFolders().contains(product)) {
            row.setBackgroundColor(SELECTED_FOLDER_COLOR);
        } else {
            // Set explicitly because a recycled row may still carry an earlier colour.
            row.setBackgroundColor(Color.TRANSPARENT);
        }
        return row;
    }
}
