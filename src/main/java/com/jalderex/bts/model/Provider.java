package com.jalderex.bts.model;

import com.jalderex.bts.utils.JSONSupport;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object encapsulating provider data.
 */
public class Provider {
    /**
     * A regular expression that recognizes RGB Hex triples.
     */
    private static final Pattern colorRegex = Pattern.compile("#?([0-9a-fA-F]{6})");

    /**
     * Provider contact information.
     */
    private ProviderContact mProviderContact;
    /**
     * The date of the initial invoice payment.
     */
    private Date mFirstPaymentDate;
    /**
     * The legal name.
     */
    private String mLegalName;
    /**
     * The provider's consultant.
     */
    private Consultant mConsultant;
    /**
     * The optional provider FAQ.
     */
    private String mFAQ;
    /**
     * The provider premise.
     */
    private ProviderPremise mProviderPremise;
    /**
     * The provider primary color in hex format with a leading hash mark, or
     * null if the source color was not a valid RGB triple.
     */
    private String mBackgroundColor;
    /**
     * The provider last update date.
     */
    private Date mLastUpdate;

    /**
     * Parses a source JSON object for information composing a provider object.
     *
     * @param source A JSON object sourced from the provider API.
     * @return An initialized {@link Provider} instance.
     * @throws JSONException Thrown if unpacking the JSON yields an exception.
     */
    public static Provider fromJSON(JSONObject source) throws JSONException {
        Provider result = new Provider();
        result.mProviderContact = ProviderContact.fromJSON(source.getJSONObject("Contact"));
        result.mFirstPaymentDate = JSONSupport.parseDate(source.getString("FirstPaymentDate"));
        result.mLegalName = source.getString("LegalName");
        result.mConsultant = Consultant.fromJSON(source.getJSONObject("Consultant"));
        result.mFAQ = JSONSupport.getNullableString(source, "FAQ");
        result.mProviderPremise = ProviderPremise.fromJSON(source.getJSONObject("Premise"));
        // An invalid color is stored as null rather than rejected, so callers must expect a null
        // background.
        result.mBackgroundColor = sanitizeColor(source.getString("BackgroundColor"));
        // The last update is the time of parsing, not a value from the source.
        result.mLastUpdate = new Date();
        return result;
    }

    /**
     * Returns the provider's contact coordinates.
     *
     * @return Contact information for the current provider.
     */
    public ProviderContact getProviderContact() {
        return mProviderContact;
    }

    /**
     * Returns the date the provider made their first payment.
     *
     * @return The date the provider made the first payment.
     */
    public Date getFirstPaymentDate() {
        return mFirstPaymentDate;
    }

    /**
     * Returns the provider's legal name.
     *
     * @return The provider's legal name.
     */
    public String getLegalName() {
        return mLegalName;
    }

    /**
     * Returns the provider's consultant.
     *
     * @return The consultant instance in scope.
     */
    public Consultant getConsultant() {
        return mConsultant;
    }

    /**
     * Returns the provider's FAQ text.
     *
     * @return The provider's FAQ.
     */
    public String getFAQ() {
        return mFAQ;
    }

    /**
     * Returns the provider premise.
     *
     * @return The provider premise.
     */
    public ProviderPremise getProviderPremise() {
        return mProviderPremise;
    }

    /**
     * Returns the background color.
     *
     * @return The provider background color.
     */
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Returns the last update date.
     *
     * @return The last update date.
     */
    public Date getLastUpdate() {
        return mLastUpdate;
    }

    /**
     * Validates the input color as RGB hex and returns the expected value.
     *
     * @param color The source RGB color.
     * @return A valid RGB triple prefixed with a hash mark, or null.
     */
    private static String sanitizeColor(String color) {
        Matcher matcher = colorRegex.matcher(color);
        String result = null;
        if (matcher.matches()) {
            // The pattern matches the whole string, so "#ff00AA" and "ff00AA" both give "#ff00AA",
            // while "#fff" or text around the color gives null.
            result = "#" + matcher.group(1);
        }
        return result;
    }
}
