/*
 * Checks the currency helpers in AppUtils and the currency picker. Formatting turns a plain
 * decimal string into a price with its currency's symbol or code and its decimal mark. Parsing
 * reduces scraped text to a plain decimal. Looking up an unknown code gives null or an empty
 * symbol. The picker dialog, reached from the toolbar, stores the chosen currency as the default.
 * The two private helpers only shorten the calls, and every case runs against the shared app
 * context from AppHarness.
 */
package com.belrenor.fluctuate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.belrenor.fluctuate.object.Currency2;
import com.belrenor.fluctuate.presentation.trackingList.TrackingActivity;
import com.belrenor.fluctuate.util.AppUtils;

import org.joda.money.CurrencyUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CurrencyTest extends AppHarness {

    private String format(String price, String code, boolean withStyle) {
        return AppUtils.formatPriceWithStyle(price, CurrencyUnit.of(code), app, withStyle);
    }

    private String parse(String price, String code) {
        return AppUtils.parseAmount(price, AppUtils.findCurrency(code, app));
    }

    @Test
    public void pricesTakeTheSymbolAndDecimalMarkOfTheirCurrency() {
        assertEquals("$12.50", format("12.5", "USD", false));
        // Only a symbol placed before the amount is wrapped in the grey font tag; the CHF case
        // below shows that a code written after the amount comes out the same with or without
        // styling.
        assertEquals("<font color=\"#7d7d7d\">$</font>12.50", format("12.5", "USD", true));
        assertEquals("12.50 CHF", format("12.5", "CHF", false));
        assertEquals("12.50 CHF", format("12.5", "CHF", true));
        // 1234.567 is rounded to two places, giving 1234.57, and is written with a comma decimal
        // mark and no grouping separator.
        assertEquals("€1234,57", AppUtils.formatPrice("1234.567", CurrencyUnit.of("EUR"), app));
        // Text that is not a number formats to an empty string.
        assertEquals("", format("n/a", "USD", false));
    }

    @Test
    public void scrapedPricesAreCleaned() {
        // The symbol, the code, the spaces and the grouping comma are all stripped, leaving
        // 1234.56.
        assertEquals("1234.56", parse("$ 1,234.56 USD", "USD"));
        assertEquals("1234567.89", parse("1.234.567,89 €", "EUR"));
        // For a range, only the first amount is kept.
        assertEquals("10.00", parse("10.00 - 20.00", "USD"));
        assertEquals("19.99", parse(" 19.99", "USD"));
        // The same text reads differently by currency: for USD the comma is a grouping mark and is
        // dropped, giving 15, while for EUR it is the decimal mark, giving 1.5.
        assertEquals("15", parse("1,5", "USD"));
        assertEquals("1.5", parse("1,5", "EUR"));
        assertEquals("", AppUtils.parseAmount(null, AppUtils.findCurrency("USD", app)));
    }

    @Test
    public void unknownCodesHaveNoCurrencyAndNoSymbol() {
        assertNull(AppUtils.findCurrency("XYZ", app));
        assertEquals("", AppUtils.getNativeSymbol("XYZ", app));
        assertEquals("€", AppUtils.getNativeSymbol("EUR", app));
        // Every currency that Joda-Money registers must resolve through MyApplication.getCurrency
        // to a currency with the same code.
        for (CurrencyUnit unit : CurrencyUnit.registeredCurrencies()) {
            assertEquals(unit.getCode(), ((MyApplication) app).getCurrency(unit.getCode()).getCode());
        }
    }

    @Test
    public void theMenuOpensTheCurrencyDialogWhosePickOfTheFilteredListIsStored() throws Exception {
        TrackingActivity list = startList();
        Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        CurrencyConfigureDialog activity = Robolectric.buildActivity(CurrencyConfigureDialog.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView listView = dialog.findViewById(R.id.listView);
        ((EditText) dialog.findViewById(R.id.editText)).setText("swiss");
        // The list is waited on rather than checked at once: the loop polls up to 500 times, 10 ms
        // apart (about five seconds), until the search for "swiss" leaves a single row.
        for (int i = 0; i < 500 && listView.getCount() != 1; i++) {
            Thread.sleep(10);
            idle();
        }
        // Clicking the first and only row must store CHF as the default currency and close the
        // dialog's activity.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        assertEquals("CHF", AppUtils.getDefaultCurrencyUnit(app).getCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelClosesTheCurrencyDialog() {
        CurrencyConfigureDialog activity = Robolectric.buildActivity(CurrencyConfigureDialog.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
