/*
 * Plain holder for one currency entry from the currency asset, filled through its setters.
 * buildDisplayName must be called after code, name and symbolNative are set, because
 * getDisplayName only returns the stored string and stays null until then.
 */
package com.belrenor.fluctuate.object;

/** A currency of the currency asset: separator is its decimal mark, delimiter its thousands mark. */
public class Currency2 {

    private String code;
    private String name;
    private String symbolNative;
    private String separator;
    private String delimiter;
    private String displayName;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSymbolNative(String symbolNative) {
        this.symbolNative = symbolNative;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void buildDisplayName() {
        // For example, code EUR, name Euro and symbol € give "EUR - Euro (€)". This is the string
        // the picker lists and that CurrencyConfigureDialog matches.
        displayName = code + " - " + name + " (" + symbolNative + ")";
    }

    public String getDecimalSeparator() {
        return separator;
    }
}
