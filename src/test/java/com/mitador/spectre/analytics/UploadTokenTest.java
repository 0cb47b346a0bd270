/*
 * Checks how a token vending machine response is validated, and that an upload is refused before
 * anything is sent: first for metadata with no content type, then for a token that fails
 * validation. The invalid token's reason is the exception's message.
 */
package com.mitador.spectre.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import androidx.test.core.app.ApplicationProvider;
import com.google.gson.Gson;
import com.mitador.spectre.auth.TokenResponse;
import com.mitador.spectre.util.ObjectMetadata;
import java.io.ByteArrayInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload token's checks, which come before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class UploadTokenTest {
    private static TokenResponse token(String json) {
        // Gson parses the lenient JSON, and fields left out stay null.
        return new Gson().fromJson(json, TokenResponse.class);
    }

    @Test
    public void aTokenNeedsPathBucketAndLocationInThatOrder() {
        String reason = "invalid token vending machine response: ";
        // Both path and location are missing here, but path is reported, which shows the order of
        // the checks.
        assertEquals(reason + "path missing", token("{bucket:'b'}").getInvalidReason());
        // An empty bucket counts as missing, the same as an absent one.
        assertEquals(reason + "bucket missing", token("{path:'p',bucket:'',location:'l'}").getInvalidReason());
        assertEquals(reason + "location missing", token("{path:'p',bucket:'b'}").getInvalidReason());
        TokenResponse ok = token("{path:'p',bucket:'b',location:'l'}");
        assertTrue(ok.isValid());
        // A valid token with no id falls back to "empty_reference_id".
        assertEquals("empty_reference_id", ok.getId());
    }

    @Test
    public void noUploadWithoutAContentTypeOrWithAnInvalidToken() {
        Context ctx = ApplicationProvider.getApplicationContext();
        AnalyticsTokenVendingMachine tvm = new AnalyticsTokenVendingMachine(ctx,
                AnalyticsTokenVendingMachine.IdType.ANONYMOUS, "none", "relay_app_logs");
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[1]);
        // Metadata with no content type is rejected before the token is consulted.
        assertThrows(IllegalArgumentException.class, () -> tvm.upload(in, new ObjectMetadata()));
        ObjectMetadata meta = new ObjectMetadata().setContentType("application/octet-stream").setContentLength(1);
        // The metadata is valid here, so the token alone causes the refusal, and its invalid
        // reason becomes the exception's message.
        Exception e = assertThrows(AnalyticsTokenVendingMachine.InvalidTokenResponseException.class,
                () -> tvm.uploadFileToS3(ctx, token("{path:'p',bucket:'b'}"), in, meta));
        assertEquals("invalid token vending machine response: location missing", e.getMessage());
    }
}
