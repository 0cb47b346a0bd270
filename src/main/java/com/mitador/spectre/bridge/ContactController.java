/*
 * Opens the system new-contact form and settles a JavaScript promise with whether the user saved
 * the contact. The form is prefilled with an SOS name, a callback-type phone number taken from
 * RelayConfig, and a photo loaded from the app asset sos-1024.png. openContactForm stores the
 * promise in mPromise and launches the form for a result. The listener registered in the
 * constructor later matches the request code and resolves or rejects that stored promise. Each
 * call overwrites mPromise, so only one request is tracked at a time.
 */
package com.mitador.spectre.bridge;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.mitador.spectre.util.RelayConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * Java bridge for adding the SOS contact through the system contact form.
 */
public class ContactController extends ReactContextBaseJavaModule {
    private static final String NAME = "ContactController";
    /**
     * Request code that links the form's result back to this module; results carrying other codes
     * are ignored.
     */
    private static final int REQUEST_OPEN_CONTACT_FORM = 52941;

    /**
     * Promise of the pending form request; it is cleared after a matching result has been handled.
     */
    private Promise mPromise = null;

    public ContactController(ReactApplicationContext reactContext) {
        super(reactContext);
        // mActivityEventListener is a field initializer, so it is already assigned when the
        // constructor body registers it.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void openContactForm(Promise promise) {
        // 1. Gather available contact information
        final String contactName = RelayConfig.env("SOS_NAME");
        final String phone = RelayConfig.env("SOS_NUMBER");

        // Each ContentValues row is one data item, identified by its MIMETYPE, and the list is
        // passed to the insert intent.
        final ArrayList<ContentValues> contactData = new ArrayList<>();

        // 2. Add name
        ContentValues row1 = new ContentValues();
        row1.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        row1.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName);
        contactData.add(row1);

        // 3. Add phone number
        ContentValues row2 = new ContentValues();
        row2.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        row2.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK);
        row2.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        contactData.add(row2);

        // 4. Add profile pic
        Bitmap bitmap = null;

        try {
            // If the asset cannot be opened, the IOException is logged and the form opens with the
            // name and phone rows only.
            bitmap = BitmapFactory.decodeStream(getReactApplicationContext().getAssets().open("sos-1024.png"));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageInByte = baos.toByteArray();

            ContentValues row3 = new ContentValues();
            row3.put(ContactsContract.Data.RAW_CONTACT_ID, 0);
            row3.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            row3.put(ContactsContract.CommonDataKinds.Photo.PHOTO, imageInByte);
            row3.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            contactData.add(row3);

            bitmap.recycle();
            baos.close();

        } catch (IOException e) {
            Timber.tag(NAME).e("Failed to open sos-1024.png");
        }

        // 5. Launch new contact form
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
        // This extra asks the contact editor to finish once the save completes, so control and the
        // result return here.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);

        // The promise is stored before the form is launched so the result listener can find it.
        mPromise = promise;
        getReactApplicationContext().startActivityForResult(intent, REQUEST_OPEN_CONTACT_FORM, Bundle.EMPTY);
    }

    // Listens for results passed to the activity chain from the open contact form call.
    // This captures whether the contact has actually been created or not by the user.
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Results with a different request code, or arriving while no promise is pending, are
            // ignored.
            if (requestCode == REQUEST_OPEN_CONTACT_FORM && mPromise != null) {
                // Cancel rejects, and OK resolves only when the result Intent carries a content
                // URI. Any other result code leaves the promise unsettled, but mPromise is still
                // cleared below.
                if (resultCode == Activity.RESULT_CANCELED) {
                    mPromise.reject("did-not-create-contact", "User cancelled");
                } else if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        mPromise.reject("did-not-create-contact", "No contact data returned");
                        mPromise = null;
                    } else if (data.getData() == null) {
                        mPromise.reject("did-not-create-contact", "No content URI found");
                    } else {
                        mPromise.resolve("contact-created");
                    }
                }

                mPromise = null;
            }
        }
    };
}
