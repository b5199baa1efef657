/*
 * Shows a provider's contact details as a tappable list and opens a dialer, mail, browser or map
 * app for the tapped entry. When the view is created, the fragment registers with the shared
 * ProviderStore. If that store has already loaded, it builds the list at once; otherwise update()
 * builds it when the store notifies. refreshContactMethods fills mContactMethods, which is the
 * very list the adapter wraps, so after each refresh the adapter only needs notifyDataSetChanged.
 * The adapter puts a header row (logo and legal name) before the contact rows and a footer row
 * (FAQ text) after them, and handleListItemClick maps list positions back onto the list.
 */
package com.jalderex.bts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalderex.bts.model.Provider;
import com.jalderex.bts.stores.ImageStore;
import com.jalderex.bts.stores.ProviderStore;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that ProviderStore can push provider changes into update().
 */
public class ContactFragment extends Fragment implements Observer {

    /**
     * Shared with mAdapter by reference. It is cleared and refilled in place and never reassigned,
     * which keeps the adapter's view of it current.
     */
    private ArrayList<ContactMethod> mContactMethods = new ArrayList<ContactMethod>();
    /**
     * When set, this entry is also in mContactMethods. It lets a tap on the header open the
     * premise web site.
     */
    private ContactMethod mWebURLContactMethod;
    private ContactListAdapter mAdapter;
    /**
     * The last provider read from the store. It stays null until the store has loaded, and the
     * header, footer and MAP intents all read it.
     */
    private Provider mProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        ProviderStore providerStore = ProviderStore.getInstance(getActivity());
        providerStore.addObserver(this);
        // If the store has not loaded yet, the list stays empty and update() fills it later. Until
        // then the adapter still shows its header and footer rows.
        if (providerStore.isLoaded()) {
            mProvider = providerStore.getProvider();
            refreshContactMethods(mProvider);
        }

        // Created after the possible refresh above, so the first layout already sees any loaded
        // contact methods.
        mAdapter = new ContactListAdapter(getActivity(), mContactMethods);

        ListView listView = (ListView) rootView.findViewById(R.id.contact_list_view);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                handleListItemClick(i);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The store outlives this view, so it stops calling the fragment once the view is gone.
        ProviderStore.getInstance(getActivity()).deleteObserver(this);
    }

    // Row 0 is the header, rows 1..n are contact methods, the last row is the footer.
    private void handleListItemClick(int position) {
        // With five rows (header, three contacts, footer), position 0 opens the web site and
        // positions 1 to 3 map to indices 0 to 2. Position 4, the footer, fails both tests and
        // does nothing.
        if (position == 0 && mWebURLContactMethod != null) {
            startActivity(mWebURLContactMethod);
        } else if (position > 0 && position <= mContactMethods.size()) {
            ContactMethod contactMethod = mContactMethods.get(position - 1);
            startActivity(contactMethod);
        }
    }

    /**
     * Checks that some installed app can handle the intent before launching it. On a device with
     * no matching app the tap is ignored instead of raising ActivityNotFoundException.
     */
    private void startActivity(ContactMethod contactMethod) {
        Intent intent = getIntent(contactMethod);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null)
            startActivity(intent);
    }

    /**
     * Chooses the intent from the method's type. Both phone kinds share one dial intent, email
     * opens a compose screen through a mailto: URI, and web values are opened exactly as stored.
     */
    private Intent getIntent(ContactMethod contactMethod) {
        Intent intent = null;
        switch (contactMethod.getType()) {
            case LANDLINE:
            case MOBILE:
                // ACTION_DIAL only fills in the dialer and places no call, so no call permission
                // is involved.
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactMethod.getValue()));
                break;
            case EMAIL:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contactMethod.getValue()));
                break;
            case WEB:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contactMethod.getValue()));
                break;
            case MAP:
                // The value is "lat,lon" and the legal name becomes the label in parentheses, e.g.
                // "geo:0,0?q=51.5,-0.1(Name)"; this reads mProvider, so it must be set before a
                // MAP row can be clicked.
                String src = String.format("geo:0,0?q=%s(%s)", contactMethod.getValue(), mProvider.getLegalName());
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(src));
                break;
        }
        return intent;
    }

    /**
     * Rebuilds the list from scratch in a fixed order: the contact's email, landline, mobile and
     * web site, then the premise's email, landline, mobile, web site and map location. A null
     * provider or a null contact leaves the list empty.
     */
    private void refreshContactMethods(Provider provider) {
        mContactMethods.clear();
        mWebURLContactMethod = null;

        if (provider != null && provider.getProviderContact() != null) {
            if (provider.getProviderContact().getEmail() != null)
                mContactMethods.add(new ContactMethod(ContactMethodType.EMAIL, provider.getProviderContact().getEmail()));

            // Phone values that are null or the literal text "None" are skipped, through
            // isPhoneNumber.
            if (isPhoneNumber(provider.getProviderContact().getLandLine()))
                mContactMethods.add(new ContactMethod(ContactMethodType.LANDLINE, provider.getProviderContact().getLandLine()));

            if (isPhoneNumber(provider.getProviderContact().getMobile()))
                mContactMethods.add(new ContactMethod(ContactMethodType.MOBILE, provider.getProviderContact().getMobile()));

            // Only http or https URLs are listed, so a host name with no scheme is dropped.
            if (isWebURL(provider.getProviderContact().getWebSiteURL()))
                mContactMethods.add(new ContactMethod(ContactMethodType.WEB, provider.getProviderContact().getWebSiteURL()));

            if (provider.getProviderPremise().getEmail() != null)
                mContactMethods.add(new ContactMethod(ContactMethodType.EMAIL, provider.getProviderPremise().getEmail()));

            if (isPhoneNumber(provider.getProviderPremise().getLandLine()))
                mContactMethods.add(new ContactMethod(ContactMethodType.LANDLINE, provider.getProviderPremise().getLandLine()));

            if (isPhoneNumber(provider.getProviderPremise().getMobile()))
                mContactMethods.add(new ContactMethod(ContactMethodType.MOBILE, provider.getProviderPremise().getMobile()));

            if (isWebURL(provider.getProviderPremise().getWebSiteURL())) {
                // Only the premise web site is remembered for header taps; each refresh starts
                // without one.
                mWebURLContactMethod = new ContactMethod(ContactMethodType.WEB, provider.getProviderPremise().getWebSiteURL());
                mContactMethods.add(mWebURLContactMethod);
            }

            // A location of exactly 0,0 counts as no location. Any other pair becomes a MAP value
            // such as "51.5,-0.1", joined from the two numbers' string forms.
            if (provider.getProviderPremise().getLatitude() != 0 || provider.getProviderPremise().getLongitude() != 0)
                mContactMethods.add(new ContactMethod(ContactMethodType.MAP, provider.getProviderPremise().getLatitude() + "," + provider.getProviderPremise().getLongitude()));
        }
    }

    /**
     * Called by the store after it changes. Other Observables are ignored.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof ProviderStore) {
            Provider provider = ((ProviderStore) observable).getProvider();
            mProvider = provider;
            refreshContactMethods(provider);
            // The list was refilled in place, so this is all the adapter needs to redraw its rows.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows mContactMethods with two extra rows, so each contact's position is one more than its
     * index in the list.
     */
    private class ContactListAdapter extends ArrayAdapter<ContactMethod> {

        public ContactListAdapter(Context context, ArrayList<ContactMethod> contactMethods) {
            super(context, 0, contactMethods);
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row except the footer can be clicked. With 3 contacts, getCount() is 5 and
            // positions 0 to 3 are enabled. The header stays enabled even with no web site, in
            // which case handleListItemClick ignores the tap.
            return position < getCount() - 1;
        }

        @Override
        public int getCount() {
            // Adds the header and footer, so an empty list still gives 2 rows.
            return super.getCount() + 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // convertView is ignored, so every call inflates a fresh row. The three row kinds use
            // different layouts.
            if (position == 0)
                view = getHeaderView();
            else if (position == getCount() - 1)
                view = getFooterView();
            else
                view = getContactView(mContactMethods.get(position - 1));

            return view;
        }

        private View getContactView(ContactMethod contactMethod) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_contact_method, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.contact_method_image_view);
            int imageResource = getImageResource(contactMethod.getType());
            // getImageResource gives -1 when no case matches, and the image view then keeps
            // whatever the layout gave it.
            if (imageResource >= 0)
                imageView.setImageResource(imageResource);

            TextView textView = (TextView) view.findViewById(R.id.contact_method_text_view);
            textView.setText(contactMethod.getText());

            return view;
        }

        private int getImageResource(ContactMethodType contactMethodType) {
            switch (contactMethodType) {
                case LANDLINE:
                    return R.drawable.landline;
                case MOBILE:
                    return R.drawable.mobile;
                case EMAIL:
                    return R.drawable.email;
                case WEB:
                    return R.drawable.internet;
                case MAP:
                    return R.drawable.map;
            }
            return -1;
        }

        private View getHeaderView() {
            View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_contact_header, null);

            ImageView logoImageView = (ImageView) view.findViewById(R.id.contact_logo_image_view);
            // The logo is requested from ImageStore through LoadImageTask each time the header row
            // is rebuilt.
            new LoadImageTask(getActivity(), logoImageView) {
                @Override
                protected Bitmap loadImage(ImageStore imageStore) {
                    return imageStore.getProviderLogo();
                }
            }.executeInThreadPool();

            // Before the store loads there is no provider, so the name text stays as inflated.
            if (mProvider != null) {
                TextView textView = (TextView) view.findViewById(R.id.contact_practice_text_view);
                textView.setText(mProvider.getLegalName());
            }

            return view;
        }

        private View getFooterView() {
            View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_contact_footer, null);

            if (mProvider != null && mProvider.getFAQ() != null) {
                TextView textView = (TextView) view.findViewById(R.id.contact_faq_text_view);
                // The FAQ is held as HTML and shown as styled text.
                Spanned spanned = Html.fromHtml(mProvider.getFAQ());
                textView.setText(spanned);
            }

            return view;
        }
    }

    /**
     * Pairs a type with the raw value that getIntent turns into a URI.
     */
    private class ContactMethod {
        private ContactMethodType mType;
        private String mValue;

        private ContactMethod(ContactMethodType type, String value) {
            mType = type;
            mValue = value;
        }

        public ContactMethodType getType() {
            return mType;
        }

        public String getValue() {
            return mValue;
        }

        public String getText() {
            // MAP values are coordinates, so the row shows the word "Map" instead. Every other
            // type shows its value as stored.
            return mType == ContactMethodType.MAP ? "Map" : mValue;
        }
    }

    private enum ContactMethodType {
        NONE,
        LANDLINE,
        MOBILE,
        EMAIL,
        WEB,
        MAP
    }

    private boolean isPhoneNumber(String value) {
        // The literal text "None" is treated as no number.
        return value != null && !value.equals("None");
    }

    private boolean isWebURL(String value) {
        return URLUtil.isHttpUrl(value) || URLUtil.isHttpsUrl(value);
    }
}
