/*
 * Loads every row of the "products" table into memory once, when the static singleton is first
 * created, and answers lookups from that list by a linear scan. Later getInstance calls return the
 * same store and ignore their helper, so rows added to the table afterwards are not seen.
 */
package com.dorrero.android.brandmark.core.db.records;

import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton class holding the product rows loaded from the database.
 *
 */
public class ProductStore {

    private static  ProductStore instance;
    private BrandmarkDatabaseHelper database;
    private List<Row> products;
    private final String name  = "brandmark-PRODUCTS";

    private ProductStore(BrandmarkDatabaseHelper _database) {

        database = _database;
        products = new ArrayList<Row>();
        loadProducts();

    }

    public static ProductStore getInstance(BrandmarkDatabaseHelper _database) {
        if (instance == null) {
            instance = new ProductStore(_database);
        }
        return instance;
    }

    /**
     * These column names are meant as the _column argument of findProduct.
     */
    public static String barcodeColumn() {
        return "product_barcode";
    }
    public static String productIdColumn() {
        return "product_id";
    }
    private void loadProducts() {
        products = new ArrayList<Row>();
        List<String> columns = columnNames();
        products = database.queryAllEntries("products", columns);
    }

    /**
     * @return List of strings for product table columns
     */
    private List<String> columnNames() {
        List<String> returnList;
        returnList = new ArrayList<String>();
        returnList.add("_id");
        returnList.add("app_id");
        returnList.add("product_id");
        returnList.add("product_name");
        returnList.add("product_territory");
        returnList.add("product_logo");
        returnList.add("product_barcode");
        return returnList;
    }
    /**
     * Returns the first loaded row whose value for _column equals _value exactly, case included.
     * Returns null when no row matches or the column is absent, since Row.matches gives false for
     * a missing key.
     */
    public Row findProduct(String _column, String _value) {
        Iterator<Row> iterator = products.iterator();
        Row match = null;
        while (iterator.hasNext()) {
            Row p = iterator.next();
            if (p.matches(_column, _value)) {
                match = p;
                break;
            }
        }
        return match;
    }

}
