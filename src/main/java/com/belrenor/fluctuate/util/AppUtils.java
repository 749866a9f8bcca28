/*
 * Collects the app's static helpers in one class. It reads and writes small settings in the
 * default SharedPreferences, parses scraped price text and formats prices with currency data from
 * the currency_best.json asset, and builds a searchable currency picker dialog. It also schedules
 * the product update service, posts overlay-permission and update notifications, loads images with
 * Glide and allocates Realm ids. Refresh times are stored as Unix seconds by nowInSeconds and
 * turned back into Calendars by getCalendar, so a saveRefreshTime call must follow each refresh
 * for the due and overdue checks to measure elapsed time. checkForUpdate runs before any minute
 * refresh is reported due, and it can post a notification and record the notified version as a
 * side effect.
 */
package com.belrenor.fluctuate.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.belrenor.fluctuate.CurrencyConfigureDialog;
import com.belrenor.fluctuate.Logger;
import com.belrenor.fluctuate.MyApplication;
import com.belrenor.fluctuate.R;
import com.belrenor.fluctuate.DataStore.ItemEntry;
import com.belrenor.fluctuate.DataStore.ProductHistory;
import com.belrenor.fluctuate.object.Currency2;
import com.belrenor.fluctuate.sync.UpdateProductsService;
import com.transitionseverywhere.TransitionManager;

import io.realm.Realm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.joda.money.CurrencyMismatchException;
import org.joda.money.CurrencyUnit;
import org.joda.money.Money;
import org.joda.money.format.MoneyFormatException;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Starting value for the bolded name in showCurrencyDialog; it remains when the current code
     * matches no loaded currency, and then a row is bold only if its display name equals this
     * text.
     */
    private static final String EMPTY = "Empty";
    /**
     * Preference keys. Renaming any of them makes already stored values unreachable, because the
     * getters then fall back to their defaults. The package-private ones can be read by other
     * classes in this package.
     */
    private static final String KEY_LATEST_CRITICAL_UPDATE = "latest_critical_update";
    private static final String KEY_LAST_U_ALERT_VERSION = "latest_update_notification_version";
    static final String KEY_USER_AGENT_NEW = "user_agent";
    static final String KEY_OPEN_COUNT = "num_opened";
    static final String KEY_SHOWCASE_PRODUCT_SHOWN = "showcase_webview_1";
    static final String KEY_LAST_REFRESH_A = "last_refresh_a";
    static final String KEY_LAST_REFRESH_M = "last_refresh_m";
    static final String KEY_HAS_BACKUP = "has_backup";
    static final String KEY_TO_IGNORE = "rejected_url";
    static final String KEY_HAS_HISTORY = "has_history";
    static final String KEY_DONT_ASK_BUY_NOW = "dont_ask_buy_now";
    private static final String KEY_AMOUNT_SAVED = "amount_saved";
    /**
     * Returned by getUserAgent until setUserAgent stores a value.
     */
    private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.1; en-us; Eclair_SPR Build/30201) AppleWebKit/520.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/520.17";
    /**
     * A minute refresh is due only when strictly more than this many whole minutes have passed
     * since the last saved A time.
     */
    private static final long AUTO_REFRESH_DUE_MINS = 10;

    public static boolean isFreshInstall(Context ctx) {

        // True only while neither a backup nor a history has been stored.
        return !hasBackup(ctx) && !hasHistory(ctx) && !hasBackupAndHistory(ctx);
    }

    /**
     * Every getter and setter in this class shares the app-wide default preferences file, so all
     * keys live in one namespace.
     */
    private static SharedPreferences getPrefs(Context ctx) {

        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences hold the new value at
     * once, so a getOpenCount right after this sees the increment.
     */
    public static void incrementOpenCount(Context ctx) {

        getPrefs(ctx).edit().putInt(KEY_OPEN_COUNT, getOpenCount(ctx) + 1).apply();
    }

    /**
     * Returns 0 before the first incrementOpenCount.
     */
    public static int getOpenCount(final Context ctx) {

        return getPrefs(ctx).getInt(KEY_OPEN_COUNT, 0);
    }

    public static void setUserAgent(Context ctx, String ua) {

        getPrefs(ctx).edit().putString(KEY_USER_AGENT_NEW, ua).apply();
    }

    public static String getUserAgent(Context ctx) {
        return getPrefs(ctx).getString(KEY_USER_AGENT_NEW, DEFAULT_USER_AGENT);
    }

    /**
     * The default equals the version that checkForUpdate treats as current, so with nothing stored
     * no update is ever reported.
     */
    public static String getLatestCriticalUpdate(Context ctx) {

        return getPrefs(ctx).getString(KEY_LATEST_CRITICAL_UPDATE, "3.2.1.3");
    }

    /**
     * The default "0" packs to 0 in versionNumber, which is below any real version, so the first
     * check that flags an update also posts its notification.
     */
    private static String getLatestUpdateNotificationVersion(Context ctx) {

        return getPrefs(ctx).getString(KEY_LAST_U_ALERT_VERSION, "0");
    }

    private static void setLatestUpdateNotificationVersion(Context ctx, String version) {

        getPrefs(ctx).edit().putString(KEY_LAST_U_ALERT_VERSION, version).apply();
    }

    public static void markShowcaseWebviewShown(Context ctx) {

        getPrefs(ctx).edit().putBoolean(KEY_SHOWCASE_PRODUCT_SHOWN, true).apply();
    }

    public static Boolean isShowcaseWebviewShown(Context ctx) {

        return getPrefs(ctx).getBoolean(KEY_SHOWCASE_PRODUCT_SHOWN, false);
    }

    public static void setHasBackup(Context ctx, boolean hasBackup) {

        getPrefs(ctx).edit().putBoolean(KEY_HAS_BACKUP, hasBackup).apply();
    }

    public static Boolean hasBackup(Context ctx) {

        return getPrefs(ctx).getBoolean(KEY_HAS_BACKUP, false);
    }

    public static void setHasHistory(Context ctx, boolean hasHistory) {

        getPrefs(ctx).edit().putBoolean(KEY_HAS_HISTORY, hasHistory).apply();
    }

    public static Boolean hasHistory(Context ctx) {

        return getPrefs(ctx).getBoolean(KEY_HAS_HISTORY, false);
    }

    public static Boolean hasBackupAndHistory(Context ctx) {
        return hasBackup(ctx) && hasHistory(ctx);
    }

    /**
     * Holds a single URL; each call replaces the previous one, and "" from getRejectedUrl means
     * none was stored.
     */
    public static void setRejectedUrl(Context ctx, final String url) {

        getPrefs(ctx).edit().putString(KEY_TO_IGNORE, url).apply();
    }

    public static String getRejectedUrl(final Context ctx) {

        return getPrefs(ctx).getString(KEY_TO_IGNORE, "");
    }

    /**
     * Writes the key that getDefaultCurrencyUnit reads first; the code is later passed to
     * CurrencyUnit.of, so it should be one that Joda-Money accepts.
     */
    public static void setCurrency(final Context ctx, String code) {

        Log.d("SetDefCurr", code);

        getPrefs(ctx).edit().putString("currency", code).apply();
    }

    /**
     * The value is kept as a string and parsed here, so a non-numeric value throws
     * NumberFormatException. scheduleUpdate multiplies it by 60000, so it is in minutes, and -1
     * disables scheduling.
     */
    public static int getSyncFrequency(Context ctx) {

        return Integer.parseInt(
                getPrefs(ctx).getString("sync_frequency", "60")
        );
    }

    public static boolean isDontAskBuyNow(Context ctx) {

        return getPrefs(ctx).getBoolean(KEY_DONT_ASK_BUY_NOW, false);
    }

    /**
     * One-way flag: no method in this class clears it.
     */
    public static void setDontAskBuyNow(Context ctx) {

        getPrefs(ctx).edit().putBoolean(KEY_DONT_ASK_BUY_NOW, true).apply();

    }

    public static boolean isInitWhitelist(Context ctx) {

        return getPrefs(ctx).getBoolean("init_whitelist", false);
    }

    /**
     * One-way flag like setDontAskBuyNow; isInitWhitelist stays true once this has run.
     */
    public static void setInitWhitelist(Context ctx) {

        getPrefs(ctx).edit().putBoolean("init_whitelist", true).apply();
    }

    /**
     * The lookup order is the stored "currency" code, then the currency of the device locale, then
     * USD.
     */
    public static CurrencyUnit getDefaultCurrencyUnit(Context ctx) {

        String defCurr = "USD";
        try {
            // Currency.getInstance throws for locales whose country has no supported currency; the
            // empty catch then keeps "USD".
            defCurr = Currency.getInstance(ctx.getResources().getConfiguration().locale).getCurrencyCode();
        } catch (Exception e) {
        }

        Log.d("GetDefCurr", getPrefs(ctx).getString("currency", defCurr));

        return CurrencyUnit.of(getPrefs(ctx).getString("currency", defCurr));
    }

    public static void resetAmountSaved(final Context ctx) {

        // Stores text such as "EUR 0", the form Money.parse in getAmountSaved reads back.
        getPrefs(ctx).edit().putString(KEY_AMOUNT_SAVED, getDefaultCurrencyUnit(ctx) + " 0").apply();
    }

    /**
     * For example, itemId "shop_com" gives the key "is_in_whitelist_shop_com".
     */
    public static String whitelistKey(final String itemId) {

        return "is_in_whitelist_" + itemId;
    }

    /**
     * Returns the whitelist count stored for this item, 3 when nothing has been stored.
     *
     * @param ctx
     * @param itemId The hostname for this item set in its key
     * @return the stored count
     */
    public static int getWhitelistCount(final Context ctx, final String itemId) {

        return getPrefs(ctx).getInt(whitelistKey(itemId), 3);
    }

    public static void setWhitelistCount(final Context ctx, final String itemId, final int count) {

        getPrefs(ctx).edit().putInt(whitelistKey(itemId), count).apply();
    }

    /**
     * With nothing saved it returns 1, one second after the epoch, so the elapsed-time checks see
     * a huge gap and report a refresh as due.
     */
    public static long getLastRefreshTimeA(final Context ctx) {

        return getPrefs(ctx).getLong(KEY_LAST_REFRESH_A, 1);
    }

    /**
     * When checkForUpdate flags a newer critical version, this returns false without looking at
     * the clock. Because false is passed, that call shows no dialog, but it may still post the
     * update notification.
     */
    public static boolean isMinuteRefreshDue(final Context ctx) {

        if (checkForUpdate(ctx, false)) {

            return false;
        }

        // Both times pass through getCalendar, which turns seconds into milliseconds, so diff is
        // in milliseconds. For example, a last refresh at 1000 s and now at 1661 s give 661000 ms,
        // which is 11 minutes and counts as due.
        Calendar then = getCalendar(getLastRefreshTimeA(ctx));
        Date thenDate = then.getTime();

        Calendar now= getCalendar(nowInSeconds(false));
        Date nowDate = now.getTime();

        final long nowMillis = nowDate.getTime();
        final long thenMillis = thenDate.getTime();

        final long diff = nowMillis - thenMillis;

        // convert truncates, so 10 minutes 59 seconds yields 10, and that is not yet due.
        final long minutes = TimeUnit.MINUTES.convert(diff ,TimeUnit.MILLISECONDS);
        Logger.log(AppUtils.class.getSimpleName(), "Diff in mins " + minutes);

        return minutes > AUTO_REFRESH_DUE_MINS;
    }

    /**
     * Uses the same arithmetic as isMinuteRefreshDue but on the M timestamp, with a fixed
     * 45-second threshold and without the update check.
     */
    public static boolean isRefreshOverdue(final Context ctx) {

        Calendar then = getCalendar(getLastRefreshTimeM(ctx));
        Date thenDate = then.getTime();

        Calendar now= getCalendar(nowInSeconds(false));
        Date nowDate = now.getTime();

        final long nowMillis = nowDate.getTime();
        final long thenMillis = thenDate.getTime();

        final long diff = nowMillis - thenMillis;

        final long seconds = TimeUnit.SECONDS.convert(diff ,TimeUnit.MILLISECONDS);

        Logger.log(AppUtils.class.getSimpleName(), "Diff in secs " + seconds);
        Logger.log(AppUtils.class.getSimpleName(), "Now " + nowMillis);
        Logger.log(AppUtils.class.getSimpleName(), "Last updated " + thenMillis);

        // The comparison is strict: exactly 45 seconds after saveRefreshTimeM is not yet overdue.
        return seconds > 45;
    }

    public static long getLastRefreshTimeM(final Context ctx) {

        return getPrefs(ctx).getLong(KEY_LAST_REFRESH_M, 1);
    }

    /**
     * Stores Unix seconds, the unit getCalendar expects when the due checks read it back.
     */
    public static void saveRefreshTimeA(final Context ctx) {

        getPrefs(ctx).edit().putLong(KEY_LAST_REFRESH_A, AppUtils.nowInSeconds(false)).apply();
    }

    public static void saveRefreshTimeM(final Context ctx) {

        getPrefs(ctx).edit().putLong(KEY_LAST_REFRESH_M, AppUtils.nowInSeconds(false)).apply();
    }

    /**
     * Resets to 1, the same value as the getter's default, so the next isMinuteRefreshDue finds a
     * refresh due unless an update is flagged.
     */
    public static void resetRefreshTimeA(final Context ctx) {

        getPrefs(ctx).edit().putLong(KEY_LAST_REFRESH_A, 1).apply();
    }

    /**
     * Resets to 1, like the getter's default, so the next isRefreshOverdue returns true.
     */
    public static void resetRefreshTimeM(final Context ctx) {

        getPrefs(ctx).edit().putLong(KEY_LAST_REFRESH_M, 1).apply();
    }
    
    /**
     * When parsing throws either of the two caught exceptions, the result falls back to zero in
     * the default currency. That fallback is not written back, so each such call recomputes it.
     */
    public static Money getAmountSaved(Context ctx) {

        Money savedMoney;

        try {
            savedMoney = Money.parse(getPrefs(ctx).getString(KEY_AMOUNT_SAVED, null));

        } catch (NullPointerException | MoneyFormatException e) {

            savedMoney = Money.parse(getDefaultCurrencyUnit(ctx) + " 0");

        }

        return savedMoney;
    }

    /**
     * Negative amounts are ignored. If the amount's currency differs from the stored total, plus
     * throws CurrencyMismatchException, which is only printed and leaves the total unchanged. For
     * example, a stored "USD 5.00" plus USD 2.50 stores "USD 7.50".
     */
    public static void addAmountSaved(Context ctx, Money amountToAdd) {

        try {
            if (!amountToAdd.isNegative()) {

                Money currentAmount = getAmountSaved(ctx);
                Money newAmount = currentAmount.plus(amountToAdd);

                getPrefs(ctx).edit().putString(KEY_AMOUNT_SAVED, newAmount.toString()).apply();
            }
        } catch (CurrencyMismatchException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns only the host part of the address; a MalformedURLException makes it return null.
     */
    public static String getHostFromUrl(final String urlString) {

        URL url;

        try {
            url = new URL(urlString);

            return url.getHost();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Scales by the display density; for example, 16 dp on a screen of density 2.0 gives 32 px.
     */
    public static float dpToPx(final Context ctx, float dp) {

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    /**
     * The next ItemEntry id is one more than the largest stored id, or 1 for an empty table. Two
     * callers that both read before either inserts get the same id, and a deleted highest id is
     * handed out again.
     */
    public static int nextPurchaseId(final Realm realm) {

        final Number currentIdNum = realm.where(ItemEntry.class).max("id");
        int nextId;
        if (currentIdNum == null) {
            nextId = 1;
        } else {
            nextId = currentIdNum.intValue() + 1;
        }

        return nextId;
    }

    /**
     * Uses the same scheme for ProductHistory. saveProduct calls it after deleting a product's
     * rows, so if those rows held the highest id, that id is reused.
     */
    public static int nextItemId(final Realm realm) {

        final Number currentIdNum = realm.where(ProductHistory.class).max("id");
        int nextId;
        if (currentIdNum == null) {
            nextId = 1;
        } else {
            nextId = currentIdNum.intValue() + 1;
        }

        return nextId;
    }

    /**
     * The decimal is built from Float.toString, the shortest text of the float, not from its exact
     * binary value. So 2.675f becomes 2.675 and rounds half-up to 2.68, whereas the exact binary
     * value, just under 2.675, would round to 2.67.
     */
    public static BigDecimal roundToBigDecimal(final float value, int scale) {

        BigDecimal decimal = new BigDecimal(Float.toString(value));

        return decimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Plain-text form: the same layout as formatPriceWithStyle but with no color markup.
     */
    public static String formatPrice(final String price,
                                     final CurrencyUnit currencyUnit,
                                     final Context ctx) {

        return formatPriceWithStyle(price, currencyUnit, ctx, false);
    }

    /**
     * Rounds the price to two places, swaps its dot for the currency's decimal separator and adds
     * the native symbol. A one-character symbol goes before the number with no space, optionally
     * in a gray font tag for HTML rendering. Any other symbol goes after the number, following a
     * space.
     */
    public static String formatPriceWithStyle(final String inputPrice,
                                              final CurrencyUnit currencyUnit,
                                              final Context ctx,
                                              final boolean withStyle) {

        // The cast requires ctx to be the MyApplication instance itself; passing an Activity
        // context throws ClassCastException.
        MyApplication myApplication = (MyApplication) ctx;

        final String decimalDelimiter = myApplication.getCurrency(currencyUnit.getCode()).getDecimalSeparator();

        String reformedPrice;

        try {

            // Unparsable input returns "" instead of throwing. For example, "12.5" becomes 12.50,
            // and with a "," separator "12,50".
            BigDecimal checkedPrice = roundToBigDecimal(Float.parseFloat(inputPrice), 2);

            reformedPrice = String.valueOf(checkedPrice);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        reformedPrice = reformedPrice.replace(".", decimalDelimiter);

        // An empty symbol, from an unknown code or an unreadable asset, has length 0 and falls
        // through to the last return. That yields the price followed by a single space.
        final String nativeName = getNativeSymbol(currencyUnit.getCode(), ctx);

        if ((countSpecialChars(nativeName) == 0) && nativeName.length() > 1) {
            return reformedPrice + " " + getNativeSymbol(currencyUnit.getCode(), ctx);
        }

        // For example, "$" gives "$12.50". With withStyle set, the "$" is wrapped in the gray font
        // tag ahead of "12.50".
        if (nativeName.length() == 1) {

            return withStyle ?
                    "<font color=\"#7d7d7d\">" + getNativeSymbol(currencyUnit.getCode(), ctx) + "</font>" + reformedPrice
                    : getNativeSymbol(currencyUnit.getCode(), ctx) + reformedPrice;
        }

        return reformedPrice + " " + getNativeSymbol(currencyUnit.getCode(), ctx);
    }

    /**
     * Counts characters other than ASCII letters, digits and the space; for example, "kr." has 1
     * and "€" has 1. Null or blank input gives 0.
     */
    public static int countSpecialChars(String value) {

        int specialCharCounter = 0;

        try {
            if (value != null && !value.trim().isEmpty()) {
                for (int i = 0; i < value.length(); i++) {

                    // substring(i, i + 1) takes one UTF-16 unit, so a character outside the Basic
                    // Multilingual Plane counts twice.
                    if (value.substring(i, i + 1).matches("[^A-Za-z0-9 ]")) {

                        specialCharCounter++;
                    }
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            return 0;
        }

        return specialCharCounter;
    }

    /**
     * Reads and parses the whole asset on every call. It returns the symbol_native field of the
     * entry keyed by currencyCode, or "" when the file cannot be read or when the entry or field
     * is missing.
     */
    public static String getNativeSymbol(String currencyCode, Context ctx) {

        String json = null;

        try {

            InputStream is = ctx.getAssets().open("currency_best.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

            JSONObject obj = new JSONObject(json);

            return obj.getJSONObject(currencyCode).getString("symbol_native");

        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Builds one Currency2 for each top-level entry of the asset, in the key order of the
     * JSONObject iterator. An entry lacking any of the five fields is skipped silently. A file
     * that cannot be read or parsed yields an empty list, never null.
     */
    public static ArrayList<Currency2> loadCurrencies(Context ctx) {

        String json;

        ArrayList<Currency2> currencies = new ArrayList<>();

        try {
            InputStream is = ctx.getAssets().open("currency_best.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

            JSONObject obj = new JSONObject(json);

            Iterator<String> iter = obj.keys();

            while (iter.hasNext()) {

                String key = iter.next();
                try {
                    JSONObject value = (JSONObject) obj.get(key);
                    final Currency2 currency2 = new Currency2();
                    currency2.setCode(value.getString("code"));
                    currency2.setName(value.getString("name"));
                    currency2.setSymbolNative(value.getString("symbol_native"));
                    currency2.setSeparator(value.getString("separator"));
                    currency2.setDelimiter(value.getString("delimiter"));
                    currency2.buildDisplayName();

                    currencies.add(currency2);

                } catch (Exception e) {
                }
            }

            return currencies;

        } catch (IOException | JSONException ex) {
        }

        return currencies;
    }

    /**
     * Builds but does not show the dialog, so the caller must call show(). Cancel closes it and,
     * when the host is a CurrencyConfigureDialog, also finishes that activity without a transition
     * animation. Selecting a row optionally dismisses the dialog and then forwards the click to
     * listener.
     */
    public static AlertDialog showCurrencyDialog(final String currentCurrency,
                                                 final Context ctx,
                                                 final Activity activity,
                                                 final AdapterView.OnItemClickListener listener,
                                                 final boolean isDefaultCurrency,
                                                 final boolean dismissOnSelect) {

        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.currency_dialog, null);

        final EditText editText;
        String dialogTitle;
        final ListView listView;

        final String selectCurrency = ctx.getString(R.string.select_currency);

        dialogTitle = selectCurrency;

        if (isDefaultCurrency) {

            dialogTitle = ctx.getString(R.string.select_default_currency);
        }

        final AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setView(dialogView)
                .setTitle(dialogTitle)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                        if (activity instanceof CurrencyConfigureDialog) {

                            activity.finish();
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                }).create();

        listView = dialogView.findViewById(R.id.listView);
        listView.setTextFilterEnabled(true);

        editText = dialogView.findViewById(R.id.editText);
        // mutate() gives this EditText its own background state, so the color filter does not tint
        // other views sharing the same drawable.
        editText.getBackground().mutate().setColorFilter(ctx.getResources().getColor(R.color.colorPrimaryDefault),
                PorterDuff.Mode.SRC_ATOP);

        // Rows follow loadCurrencies order. selectedPos ends at the last currency whose code
        // equals currentCurrency, or -1 when none matches.
        final ArrayList<Currency2> currencies = loadCurrencies(ctx);

        int counter = 0;
        int selectedPos = -1;
        String selectedCurrencyName = EMPTY;

        final ArrayList<String> values = new ArrayList<>();

        for (Currency2 currency : currencies) {

            values.add(currency.getDisplayName());

            if (currency.getCode().equals(currentCurrency)) {

                selectedCurrencyName = currency.getDisplayName();
                selectedPos = counter;
            }

            counter++;
        }


        final String finalSelectedCurrency = selectedCurrencyName;

        // A row is bold when its display name equals the current currency's. Every other row is
        // reset to normal, because recycled row views would otherwise keep a previous bold
        // typeface.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, values) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                TextView tv = (TextView) super.getView(position, convertView, parent);

                tv.setText(getItem(position));

                if (getItem(position).equals(finalSelectedCurrency)) {

                    //noinspection ResourceType
                    tv.setTypeface(null, Typeface.BOLD);

                } else {

                    //noinspection ResourceType
                    tv.setTypeface(null, Typeface.NORMAL);
                }

                return tv;
            }
        };

        listView.setAdapter(adapter);
        // Scrolls to and selects the current currency so it is in view when the dialog opens.
        listView.smoothScrollToPosition(selectedPos);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelection(selectedPos);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

                if (dismissOnSelect) {

                    dialog.dismiss();
                }

                listener.onItemClick(adapter, v, position, id);
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // ArrayAdapter's filter runs asynchronously. It keeps items whose text, or any
                // space-separated word in it, starts with the typed prefix, ignoring case.
                adapter.getFilter().filter(s.toString());
            }
        });

        return dialog;
    }

    /**
     * Counts by length difference, so the result is the number of characters removed. It equals
     * the number of matches only for a one-character needle, which is how parseAmount uses it. For
     * example, "," in "1,234,567" gives 2.
     */
    public static int countOccurrences(String needle, String haystack) {

        return haystack.length() - haystack.replace(needle, "").length();
    }

    /**
     * True when any ASCII digit 0 to 9 appears.
     */
    private static boolean containsDigit(String s) {

        boolean containsDigit = false;

        for (String spot : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"}) {

            if (s.contains(spot)) {

                containsDigit = true;
                break;
            }
        }

        return containsDigit;
    }

    /**
     * Extracts a numeric price from scraped text; null input gives "". It keeps the low end of a
     * range and removes grouping separators until at most one remains. It then normalizes the
     * decimal mark to '.' for the given currency and keeps digits plus separators that sit between
     * two digits.
     */
    public static String parseAmount(final String inputPrice, final Currency2 currency) {

        if (inputPrice == null) {

            return "";
        }

        String replacedString = inputPrice.replace("\n", "");

        if (replacedString.contains(", ")) {

            replacedString = replacedString.replace(", ", ",");
        }

        boolean processed = true;

        // For example, "$10 - $20" becomes "$10 ". A leading '-' leaves an empty first part with
        // no digit, so the whole string is kept.
        if (replacedString.contains("-")) {

            //We are dealing with a range
            String firstPart = replacedString.substring(0, replacedString.indexOf("-"));

            if (containsDigit(firstPart)) {

                replacedString = firstPart;
            }
        }

        // Each pass deletes one separator. When both kinds are present, it deletes whichever comes
        // first; otherwise it deletes the first of a repeated kind. For example, "1.234.567,89"
        // goes to "1234.567,89" and then "1234567,89".
        while (processed) {

            if (replacedString.contains(".") && replacedString.contains(",")) {

                int separatorToRemove = Math.min(replacedString.indexOf("."), replacedString.indexOf(","));

                final String firstPart = replacedString.substring(0, separatorToRemove);
                final String secondPart = replacedString.substring(separatorToRemove + 1);

                replacedString = firstPart + secondPart;

            } else if (countOccurrences(",", replacedString) > 1) {

                final String firstPart = replacedString.substring(0, replacedString.indexOf(","));
                final String secondPart = replacedString.substring(replacedString.indexOf(",") + 1);

                replacedString = firstPart + secondPart;

            } else if (countOccurrences(".", replacedString) > 1) {
                final String firstPart = replacedString.substring(0, replacedString.indexOf("."));
                final String secondPart = replacedString.substring(replacedString.indexOf(".") + 1);

                replacedString = firstPart + secondPart;
            }

            // The loop stops once the two kinds no longer both appear and neither kind appears
            // more than once. Each pass shortens the string by one character, so it always
            // terminates.
            if ((!replacedString.contains(".") || !replacedString.contains(",")) &&
                    !(countOccurrences(",", replacedString) > 1) &&
                    !(countOccurrences(".", replacedString) > 1)) {

                processed = false;
            }
        }

        String parsedPrice = "";

        // For a ',' decimal currency, the remaining comma becomes the decimal point, so
        // "1234567,89" becomes "1234567.89". For any other currency, commas are grouping and are
        // dropped, so "1,234" becomes "1234".
        if (currency.getDecimalSeparator().equals(",")) {

            replacedString = replacedString.replace(",", ".");

        } else {

            replacedString = replacedString.replace(",", "");
        }

        // Worked example: "EUR 1234.56 each". The first space follows 'R', so it is skipped. The
        // digits are collected and the '.' between digits is kept. The space after '6' ends the
        // scan, giving "1234.56".
        for (int i = 0; i < replacedString.length(); i++) {

            char currentChar = replacedString.charAt(i);

            // A space right after a digit ends the number. A space anywhere else, including a
            // leading one, is skipped.
            if (currentChar == ' ') {
                //Spaces help detect that this string has ended
                try {
                    if (i == 0 || !Character.isDigit(replacedString.charAt(i - 1))) {
                        continue;
                    }

                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                break;

            } else if (Character.isDigit(currentChar)) {

                parsedPrice += currentChar;

            } else {

                if (i == 0 || i + 1 == replacedString.length()) {
                    //Strings can't start or end in .,
                    continue;
                }

                char prevChar = replacedString.charAt(i - 1);
                char nextChar = replacedString.charAt(i + 1);

                // Symbols such as currency signs are dropped. A ',' or '.' survives only between
                // two digits, so "3.5" keeps its dot.
                if (currentChar == ',' || currentChar == '.') {

                    if (Character.isDigit(prevChar) && Character.isDigit(nextChar)) {

                        parsedPrice += currentChar;
                    }
                }
            }
        }

        return parsedPrice;
    }


    /**
     * Loads a fresh list from the asset on each call and searches it in order. It returns null
     * when no entry has this code, so callers must check.
     */
    public static Currency2 findCurrency(final String currencyCode, Context ctx) {

        final ArrayList<Currency2> currencies = loadCurrencies(ctx);

        for (Currency2 currency : currencies) {

            if (currency.getCode().equals(currencyCode)) {

                return currency;
            }
        }

        return null;
    }

    /**
     * For example, "Shop.Example.COM" becomes "shop_example_com".
     */
    public static String toPreferenceKey(String host) {

        return host.toLowerCase().replace(".", "_");
    }

    /**
     * Rounds the same way as roundToBigDecimal but returns a float, so the result may again be
     * inexact in binary. For example, 1.005f at scale 2 gives 1.01f.
     */
    public static float roundFloat(final float value, int scale) {

        BigDecimal bigDecimal = new BigDecimal(Float.toString(value));

        return bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the string's bytes in the platform default
     * charset. If MD5 is unavailable, it returns the current timestamp text instead, which differs
     * between calls.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(new BigInteger(1, messageDigest).toString(16));
            while (hexString.length() < 32) {

                hexString.insert(0, "0");
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            return new Timestamp(System.currentTimeMillis()).toString();
        }
    }

    /**
     * Takes Unix seconds, as nowInSeconds produces. It uses the default time zone, which does not
     * change the millisecond differences the due checks compute.
     */
    public static Calendar getCalendar(long unixTime) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(unixTime * 1000L);

        Log.d("CHECKYEAR","" +cal.get(Calendar.YEAR));

        return cal;
    }

    /**
     * negative=true returns the negated value, so 1000 becomes -1000.
     */
    public static long nowInSeconds(boolean negative) {

        long unixTime = System.currentTimeMillis() / 1000L;

        if (negative) {

            return unixTime *-1;
        }


        return unixTime;
    }

    /**
     * si selects powers of 1000 with k, M, G, T, P, E prefixes; otherwise it uses powers of 1024
     * with an 'i' suffix. For example, 1536 bytes gives "1.5 KiB", or "1.5 kB" with si. Values
     * below one unit print as plain bytes. String.format uses the default locale, so the decimal
     * mark may be a comma.
     */
    public static String formatBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;

        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Cancels any pending update alarm first, so repeated calls leave at most one. Unless the
     * frequency is -1, it then sets a single exact wake-up alarm one interval ahead on the
     * elapsed-realtime clock, which ignores wall-clock changes. Any repetition depends on this
     * method being called again.
     */
    public static void scheduleUpdate(Context ctx) {

        //This is used to schedule the updates

        AlarmManager alarm;

        alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Converts minutes to milliseconds; the default 60 gives 3600000.
        int millis = getSyncFrequency(ctx) * 60000;

        Log.d (AppUtils.class.getSimpleName(), "Called again and millis are " + millis);

        PendingIntent pendingIntent = getUpdateIntent(ctx);

        // cancel matches any equal PendingIntent, so alarms set by earlier calls through
        // getUpdateIntent are removed too.
        alarm.cancel(pendingIntent);

        if (getSyncFrequency(ctx) == -1) {

            return;
        }

        alarm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, pendingIntent);
    }

    /**
     * The fixed request code 0 and the fixed target service make every call return an equal
     * PendingIntent, which lets scheduleUpdate cancel earlier alarms. On Android O and later, the
     * service is started as a foreground service.
     */
    public static PendingIntent getUpdateIntent(Context ctx) {

        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent service = new Intent(ctx, UpdateProductsService.class);
            pendingIntent = PendingIntent.getForegroundService(ctx, 0, service, 0);

        } else {
            pendingIntent = PendingIntent.getService(ctx, 0, new Intent(ctx, UpdateProductsService.class), 0);
        }

        return pendingIntent;
    }

    /**
     * Acts only on API 23 and later. It posts notification id 5, which opens the overlay settings
     * screen for this package; posting again with the same id replaces the earlier notification.
     */
    private static void showOverlayPermissionNotification(Context ctx) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            PendingIntent permissionIntent = PendingIntent.getActivity(ctx, 10,
                            getOverlayPermissionIntent(ctx),
                            PendingIntent.FLAG_UPDATE_CURRENT);

            String channelId = "my_channel_02";

            //new channel for Android Oreo and above
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx, channelId)
                            .setAutoCancel(true)
                            .setContentIntent(permissionIntent)
                            .setContentTitle(ctx.getString(R.string.notif_channel_overlay_permission))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(ctx.getString(R.string.overlay_permission_long)))
                            .setContentText(ctx.getString(R.string.notif_overlay_permission));

            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            // On Android O and later, a notification must name an existing channel, so the channel
            // is created before notify; creating it again with the same id does no harm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                CharSequence name = ctx.getString(R.string.grant_permission);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

                mNotificationManager.createNotificationChannel(mChannel);
            }

            mNotificationManager.notify(5, mBuilder.build());
        }
    }

    /**
     * Opens the system screen for this package's draw-over-other-apps setting. The action exists
     * only from API 23, hence the annotation.
     */
    @TargetApi(23)
    public static Intent getOverlayPermissionIntent(Context ctx) {

        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + ctx.getPackageName()));
    }

    /**
     * Below API 23 this returns true without checking, because the permission is granted at
     * install time there.
     */
    public static boolean canDrawOverlays(Context ctx, boolean showNotification) {

        //When the permission is missing, optionally notify the user so they can grant it
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(ctx)){

            if (showNotification) {
                showOverlayPermissionNotification(ctx);
            }

            return false;

        } else {

            return true;
        }
    }

    /**
     * Builds the icon address from two string resources around the host of URL and loads it
     * circle-cropped at high priority. The placeholder shows while loading and on error, and the
     * failure callback also sets it explicitly. Both callbacks return false, so Glide still runs
     * its normal handling.
     */
    public static void loadIcon(final String URL, final ImageView imageView, final RequestManager glide, Context ctx) {

        RequestOptions options = new RequestOptions()
                .centerCrop()
                .transforms(new Transformation[]{new CircleCrop()})
                .placeholder(R.drawable.ic_placeholder)
                .error(R.drawable.ic_placeholder)
                .fallback(R.drawable.ic_placeholder)
                .priority(Priority.HIGH);

        final String fullUrl = ctx.getResources().getString(R.string.base_icon_url_2_pre) +
                getHostFromUrl(URL) +
                ctx.getResources().getString(R.string.base_icon_url_2_post);

        glide.load(fullUrl)
                .apply(options)
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        imageView.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_placeholder));

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Returns early, hiding the image and the optional preImageTextView, when ConnectionUtils says
     * images should be skipped on the current connection. Otherwise it loads fullUrl. On failure
     * the image is hidden and preImageTextView is shown; on success either the image alone or its
     * whole gallery becomes visible.
     */
    public static void loadImage(final String fullUrl,
                                 final ImageView imageView,
                                 final RequestManager glide,
                                 final boolean expandOnlyImage,
                                 View preImageTextView,
                                 Context ctx) {

        if (ConnectionUtils.shouldSkipImages(ConnectionUtils.getConnectionType(ctx), ctx)) {

            if (preImageTextView != null) {
                preImageTextView.setVisibility(View.GONE);
            }

            imageView.setVisibility(View.GONE);

            return;
        }

        RequestOptions options = new RequestOptions()
                .priority(Priority.HIGH);



        // The image's parent and, unless expandOnlyImage is set, its grandparent must be
        // ViewGroups, or these casts throw. galleryParent is the container whose layout change
        // gets animated.
        final ViewGroup gallery = (ViewGroup) imageView.getParent();
        final ViewGroup galleryParent;
        
        if (expandOnlyImage) {
            galleryParent = gallery;
        } else {
            galleryParent = (ViewGroup) imageView.getParent().getParent();
        }

        glide.load(fullUrl)
                .apply(options)
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        imageView.setVisibility(View.GONE);

                        if (preImageTextView != null) {

                           preImageTextView.setVisibility(View.VISIBLE);
                        }

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        if (expandOnlyImage) {

                            imageView.setVisibility(View.VISIBLE);

                        } else {

                            // beginDelayedTransition is called only for results fetched remotely, not for cached
                            // ones.
                            if (dataSource == DataSource.REMOTE) {

                                TransitionManager.beginDelayedTransition(galleryParent);
                            }

                            gallery.setVisibility(View.VISIBLE);
                        }

                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Replaces all history rows of the product with one new row holding price. Realm allows
     * copyToRealm and deleteAllFromRealm only inside a write transaction, so the caller must have
     * one open. The id is taken after the delete.
     */
    public static void saveProduct(final Realm realm, int productId, String price) {

        realm.where(ProductHistory.class).equalTo("productId", Integer.valueOf(productId)).findAll().deleteAllFromRealm();
        final int itemId = AppUtils.nextItemId(realm);

        realm.copyToRealm(new ProductHistory(itemId, productId, price));
    }

    /** Up to four parts of up to three digits each; missing parts count as 0, so "4.0" is above "3.2.1.3". */
    private static long versionNumber(String version) {
        String[] parts = version.split("\\.");
        long number = 0;
        for (int i = 0; i < 4; i++) {
            number = number * 1000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return number;
    }

    /**
     * Returns true when the stored critical version differs from the running one in its first two
     * parts and is numerically higher. A flagged check posts the notification only until the
     * version is recorded, and it shows a non-cancelable store dialog when shouldCallPlayStore is
     * true. Any exception, such as a stored version with fewer than two parts, yields false.
     */
    public static boolean checkForUpdate(final Context context, final boolean shouldCallPlayStore) {

        try {

            String latestCriticalUpdate = getLatestCriticalUpdate(context);
            String[] latestVersionParts = latestCriticalUpdate.split("\\.");

            String[] currentVersionParts = "3.2.1.3".split("\\.");

            String latestMajorMinor = latestVersionParts[0] + latestVersionParts[1];
            String currentMajorMinor = currentVersionParts[0] + currentVersionParts[1];

            final String packageName = context.getPackageName();

            long lastNotifiedVersion = versionNumber(getLatestUpdateNotificationVersion(context));
            long currentVersion = versionNumber("3.2.1.3");
            long latestVersion = versionNumber(latestCriticalUpdate);

            // For example, a stored "4.0" packs to 4000000000, which is above 3002001003, and its
            // "40" differs from "32", so an update is flagged. A stored "3.2.9" shares "32" and is
            // ignored.
            if (!latestMajorMinor.equals(currentMajorMinor) && latestVersion > currentVersion) {

                String dialogTitle = context.getResources().getString(R.string.out_of_date_title);
                String dialogText = context.getResources().getString(R.string.out_of_date_content,
                        latestCriticalUpdate);

                // The current version is recorded after every flagged check, so this holds only
                // until the first such check on the installed version.
                if (lastNotifiedVersion < currentVersion) {

                    //Show notification
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName));

                    // Request code 12 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
                    // notification id 12 replaces any earlier update notification.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, 12, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    String channelId = "app_update";

                    //new channel for Android Oreo and above
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context, channelId)
                                    .setSmallIcon(R.drawable.ic_update_app)
                                    .setAutoCancel(true)
                                    .setContentIntent(mPendingIntent)
                                    .setContentTitle(dialogTitle)
                                    .setContentText(dialogText)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(dialogText));

                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        CharSequence name = context.getString(R.string.updates);
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

                        mNotificationManager.createNotificationChannel(mChannel);
                    }

                    mNotificationManager.notify(12, mBuilder.build());
                }

                if (shouldCallPlayStore) {

                    // Showing a dialog needs a window-capable context such as an Activity, so only
                    // UI code should pass shouldCallPlayStore as true.
                    new MaterialDialog.Builder(context)
                            .title(dialogTitle)
                            .content(dialogText)
                            .cancelable(false)
                            .positiveText(R.string.update)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(
                                        MaterialDialog dialog,
                                        DialogAction which) {

                                    final Uri uri = Uri.parse("market://details?id=" + packageName);
                                    final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                                    // Tries the market: URI first and falls back to the web
                                    // listing when no installed activity handles it.
                                    try {

                                        context.startActivity(goToMarket);

                                    } catch (ActivityNotFoundException e) {

                                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                    }
                                }
                            })
                            .show();
                }

                // Recorded on every flagged check, whether or not a notification was posted this
                // time.
                setLatestUpdateNotificationVersion(context, "3.2.1.3");

                return true;

            } else {

                return false;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return false;
    }

    public static void doNothing (Context ctx) {

    }
}
