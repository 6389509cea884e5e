package com.minedor.mobilesales.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    private static Tables.O_NOMENCLATURE line(String id, float number, float price) {
        Tables.O_NOMENCLATURE n = new Tables.O_NOMENCLATURE();
        n.N_ID = id;
        n.N_NUMBER = number;
        n.N_PRICE = price;
        return n;
    }

    @Test
    public void createsEverySchemaTableFromTables() {
        DataBaseHelper db = DataBaseHelper.getInstance();
        for (Class<?> table : Tables.class.getClasses()) {
            if (!table.getSimpleName().startsWith("T_"))
                continue;
            Cursor c = db.execCursorQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = '"
                    + table.getSimpleName() + "'", false);
            assertTrue(table.getSimpleName(), c.moveToFirst());
            c.close();
        }
    }

    @Test
    public void savesAnOrderWithTwoLinesAndReadsItBack() {
        DataBaseHelper db = DataBaseHelper.getInstance();
        Tables.T_NOMENCLATURE product = new Tables.T_NOMENCLATURE();
        product.N_ID = "P1";
        product.N_NAME = "Tea";
        product.N_BALANCE = 10;
        assertTrue(db.insertValues(product));

        Tables.T_ORDER_TITLE title = new Tables.T_ORDER_TITLE();
        title.N_ID = "ORDER-1";
        title.N_CLIENTID = "C1";
        title.N_WAREHOUSE_ID = "ALL";
        title.N_DATE = System.currentTimeMillis();
        ArrayList<Tables.O_NOMENCLATURE> lines = new ArrayList<>();
        lines.add(line("P1", 3, 2.5f));
        Tables.O_NOMENCLATURE discounted = line("P2", 2, 10f);
        discounted.N_DISCOUNT_PERCENT = 10;
        lines.add(discounted);
        lines.add(line("P3", 0, 99f)); // no quantity: not a line of the order
        assertTrue(db.save_ORDER(title, lines));

        Tables.T_ORDER_TITLE saved = db.get_ORDER_TITLE("ORDER-1");
        assertNotNull(saved);
        assertEquals("C1", saved.N_CLIENTID);
        ArrayList<Tables.T_ORDER_TABLE> rows = new ArrayList<>();
        db.get_ORDER_TABLE(saved, rows);
        assertEquals(2, rows.size());
        assertEquals("P1", rows.get(0).N_NOMENID);
        assertEquals(7.5f, rows.get(0).N_SUM, 0.001f);
        assertEquals(2, rows.get(1).N_LINE_NUMBER);
        assertEquals(18f, rows.get(1).N_SUM, 0.001f);

        // the order is carried: the stock of the product goes down by its quantity
        Cursor c = db.execCursorQuery("SELECT N_BALANCE FROM T_NOMENCLATURE WHERE N_ID = 'P1'", false);
        assertTrue(c.moveToFirst());
        assertEquals(7f, c.getFloat(0), 0.001f);
        c.close();
    }

    @Test
    public void bundleRoundTripKeepsEveryField() {
        DataBaseHelper db = DataBaseHelper.getInstance();
        Tables.T_ORDER_TITLE title = new Tables.T_ORDER_TITLE();
        title.N_ID = "ID";
        title.N_COMMENT = "comment";
        title.N_CARRY = true;
        title.N_BG_COLOR = 7;
        title.N_SUM = 12.5f;
        title.N_DATE = 1234567890123L;
        title.N_LAT = 50.45;
        Bundle bundle = db.classToBungle(title);
        Tables.T_ORDER_TITLE back = db.bungleToClass(Tables.T_ORDER_TITLE.class, bundle);
        assertEquals("ID", back.N_ID);
        assertEquals("comment", back.N_COMMENT);
        assertTrue(back.N_CARRY);
        assertEquals(7, back.N_BG_COLOR);
        assertEquals(12.5f, back.N_SUM, 0f);
        assertEquals(1234567890123L, back.N_DATE);
        assertEquals(50.45, back.N_LAT, 0);
    }
}
