/*
 * Singleton front end to the native scan library. start checks the capture parameters, pushes
 * stored model, weight, template and face data into native code, sets the crop and preview region,
 * then starts a scan whose non-negative result marks the engine initialized. Mode 1 loads weights
 * and face data, and every other mode loads models, weights and templates. Models and templates
 * are skipped once loaded, while weights and face data are sent again on each start. After a scan,
 * getResults and getBundle read native byte buffers and text slots, and stopScan clears native
 * state and reports event 3.
 */
package com.dorrero.android.brandmark.core.lowlevel;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.dorrero.android.brandmark.ImageCodec;
import com.dorrero.android.brandmark.Listener;
import com.dorrero.android.brandmark.core.EngineEvent;
import com.dorrero.android.brandmark.core.db.records.Configuration2;
import com.dorrero.android.brandmark.core.db.records.ModelStore;
import com.dorrero.android.brandmark.core.db.records.ScanRecord;
import com.dorrero.android.brandmark.core.db.records.TemplateStore;
import com.dorrero.android.brandmark.core.db.records.VipPhoto;

public class BrandmarkEngine
{
    private static BrandmarkEngine instance;

    /**
     * Set by start from the scan result and cleared by halt. It gates getDecoderResult,
     * stopDecoding and stopScan.
     */
    private boolean initialized = false;
    private boolean ready = false;
    private boolean paused = false;
    /**
     * Last value returned by scanAt, and -1 until a scan has started.
     */
    private int decoderResult = -1;
    private boolean inverted = false;

    /**
     * Once visibleLoaded or hiddenLoaded is true, its loader returns early, so that data is pushed
     * to native code only once per engine. Nothing here sets them back to false.
     */
    private boolean visibleLoaded = false;
    private boolean weightsLoaded = false;
    private boolean hiddenLoaded = false;
    private boolean sensorsLoaded = false;

    private Listener<EngineEvent> listener;

    /**
     * Hold the last images read, as PNG data URIs after getResults or as plain Base64 after
     * getBundle, whichever ran last.
     */
    String visibleImage;
    String hiddenImage;
    /**
     * Fixed values written into every ScanRecord by getResults.
     */
    String barcodeLabel = "barcode";
    String documentPlaceholder = "data:image/png;base64,doculok";

    private boolean enabled = false;

    private BrandmarkEngine()
    {
    }

    /**
     * Creates the engine on the first call, and every later call returns that same object.
     */
    public static BrandmarkEngine getInstance()
    {
        if (instance == null) instance = new BrandmarkEngine();
        return instance;
    }

    /**
     * Does nothing when no listener is set. The event carries only the code and a null payload.
     */
    private void dispatch(int code) {
        if (listener == null) return;
        listener.onEvent(new EngineEvent(code, null));
    }

    /**
     * Walks models from index 1 upward, first with findModel's second argument false and then with
     * true, and passes each found model's settings to configure with the same flag last. Only the
     * first set decides success. Models at 1, 2 and 3 leave positive at 4 and count at 3, while no
     * model at index 1 gives count 0 and false.
     */
    private boolean loadVisible(ModelStore content) {

        if (visibleLoaded) return true;

        int positive = 0;
        int negative = 0;

        while (content.findModel(++positive, false)) {
            BrandmarkNativeLibrary.configure(content.getSegments(), content.getBlock(), content.getRow(), content.isGlossy(), false);
        }
        while (content.findModel(++negative, true)) {
            BrandmarkNativeLibrary.configure(content.getSegments(), content.getBlock(), content.getRow(), content.isGlossy(), true);
        }

        // the last increment is the lookup that failed
        int count = positive - 1;
        if (count == 0) return false;

        visibleLoaded = true;
        return visibleLoaded;
    }

    /**
     * Loads templates from index 1 upward until loadTemplate fails. The first rejected slot stops
     * the loop with the flag false. With no templates the flag stays false.
     */
    private boolean loadHidden(TemplateStore content) {

        if (hiddenLoaded) return true;

        int index = 0;

        while (content.loadTemplate(++index)) {

            // Each template owns four consecutive native slots, one per sub-image: template 1 uses
            // slots 0 to 3 and template 2 uses slots 4 to 7.
            int slot = (index - 1) * 4;
            hiddenLoaded = BrandmarkNativeLibrary.verifyData(slot++, content.getWidth(0), content.getHeight(0), content.getRotationBytes(0));
            if (!hiddenLoaded) break;

            hiddenLoaded = BrandmarkNativeLibrary.verifyData(slot++, content.getWidth(1), content.getHeight(1), content.getRotationBytes(1));
            if (!hiddenLoaded) break;

            hiddenLoaded = BrandmarkNativeLibrary.verifyData(slot++, content.getWidth(2), content.getHeight(2), content.getRotationBytes(2));
            if (!hiddenLoaded) break;

            hiddenLoaded = BrandmarkNativeLibrary.verifyData(slot, content.getWidth(3), content.getHeight(3), content.getRotationBytes(3));
            if (!hiddenLoaded) break;
        }

        return hiddenLoaded;
    }

    /**
     * Needs at least four face entries and a ready native library. Each entry goes through
     * verifyBlock, then the face's scalar settings go to checkThreshold slots 0 to 5, followed by
     * two keys, the license string and the name. The first rejection returns false.
     */
    private boolean loadSensors(VipPhoto content) {

        int count = content.getCount();
        if (count < 4) return false;

        if (!BrandmarkNativeLibrary.isReady()) return false;

        for (int i = 0; i < count; i++)
        {
            sensorsLoaded = BrandmarkNativeLibrary.verifyBlock(
                    content.getX(i),
                    content.getY(i),
                    content.getZ(i),
                    content.getOrientation(i),
                    content.getWidth(i),
                    content.getHeight(i),
                    content.getPixels(i));
            if (!sensorsLoaded) break;
        }

        if (!sensorsLoaded) return false;
        sensorsLoaded = BrandmarkNativeLibrary.checkThreshold(content.getWidthValue(), 0);
        if (!sensorsLoaded) return false;
        sensorsLoaded = BrandmarkNativeLibrary.checkThreshold(content.getHeightValue(), 1);
        if (!sensorsLoaded) return false;
        sensorsLoaded = BrandmarkNativeLibrary.checkThreshold(content.getPeriod(), 2);
        if (!sensorsLoaded) return false;
        sensorsLoaded = BrandmarkNativeLibrary.checkThreshold(content.getFocus(), 3);
        if (!sensorsLoaded) return false;
        sensorsLoaded = BrandmarkNativeLibrary.checkThreshold(content.getAngle(), 4);
        if (!sensorsLoaded) return false;
        // The boolean filter setting is sent as 1 or 0 in threshold slot 5.
        sensorsLoaded = BrandmarkNativeLibrary.checkThreshold(content.isFilter() ? 1 : 0, 5);
        if (!sensorsLoaded) return false;
        sensorsLoaded = BrandmarkNativeLibrary.checkKey(content.getName(), 0);
        if (!sensorsLoaded) return false;
        sensorsLoaded = BrandmarkNativeLibrary.checkKey(VipPhoto.getFaceData(), 1);
        if (!sensorsLoaded) return false;
        sensorsLoaded = BrandmarkNativeLibrary.checkLicense(VipPhoto.getKeypointData());
        if (!sensorsLoaded) return false;
        sensorsLoaded = BrandmarkNativeLibrary.checkName(VipPhoto.getDescriptorData());

        return sensorsLoaded;
    }

    private boolean loadWeights(float[] lut) {

        // Each entry is forwarded with its position as the slot index. The first rejected slot
        // stops the loop with the flag false.
        for (int i = 0; i < lut.length; i++) {
            weightsLoaded = BrandmarkNativeLibrary.validateSensor(lut[i], i);
            if (!weightsLoaded) break;
        }
        // With an empty array the loop never runs, so the result is whatever an earlier call left,
        // which is false on the first call.
        return weightsLoaded;
    }

    /**
     * Returns false without touching native state when no scan is initialized, and stopScan relies
     * on that to skip its event.
     */
    private boolean halt() {
        if (!initialized) return false;
        BrandmarkNativeLibrary.clearState();
        initialized = false;
        return true;
    }

    public void setListener(Listener<EngineEvent> listener)
    {
        this.listener = listener;
    }

    public void setLabel(String label) {
        BrandmarkNativeLibrary.applyConfig(label);
    }

    /**
     * True starts native capture and false releases it. Nothing here checks initialized.
     */
    public void setFocusSettled(boolean settled) {
        if (!settled) {
            BrandmarkNativeLibrary.release();
        } else {
            BrandmarkNativeLibrary.startCapture();
        }
    }

    public boolean start(int mode, ModelStore models, Configuration2 configuration, TemplateStore templates, VipPhoto face, int configId, int orientation, int cropX, int cropY, int previewHeight, int previewWidth, float scaleFactor, boolean fullscreen) {
        if (mode == 1) {

            // Each pair is rejected only when both values are non-positive, so configId 0 with
            // orientation 90 still passes.
            if (configId <= 0 && orientation <= 0) return false;
            if (cropX <= 0 && cropY <= 0) return false;
            if (previewHeight <= 0 && previewWidth <= 0) return false;
            if (scaleFactor <= 0.0f) return false;

            // A failed load returns false before initialized is assigned, so an earlier
            // initialized value stays as it was.
            if (!loadWeights(configuration.getValues())) return false;
            if (!loadSensors(face)) return false;

            // The value is truncated after scaling, so a scaleFactor of 1.5 gives 150.
            int scale = (int) (scaleFactor * 100);
            // The fullscreen flag is kept in inverted and passed as the third argument of setMode.
            inverted = fullscreen;
            BrandmarkNativeLibrary.setMode(cropX, cropY, inverted);
            BrandmarkNativeLibrary.setRegion(previewHeight, previewWidth, scale);

            // A negative scan result leaves the engine uninitialized, and start then returns
            // false.
            decoderResult = BrandmarkNativeLibrary.scanAt(configId, orientation);
            initialized = decoderResult >= 0;

        } else {

            if (configId <= 0 && orientation <= 0) return false;
            if (cropX <= 0 && cropY <= 0) return false;
            if (previewHeight <= 0 && previewWidth <= 0) return false;
            if (scaleFactor <= 0.0f) return false;

            // Models load before weights and templates. A failure at any step returns false, and
            // nothing loaded so far is undone.
            if (!loadVisible(models)) return false;
            if (!loadWeights(configuration.getValues())) return false;
            if (!loadHidden(templates)) return false;

            // Same truncating conversion as in mode 1.
            int scale = (int) (scaleFactor * 100);
            inverted = fullscreen;
            BrandmarkNativeLibrary.setMode(cropX, cropY, inverted);
            BrandmarkNativeLibrary.setRegion(previewHeight, previewWidth, scale);

            decoderResult = BrandmarkNativeLibrary.scanAt(configId, orientation);
            initialized = decoderResult >= 0;
        }

        return initialized;
    }

    public void reset() {
    }

    /**
     * Reports -1 whenever no scan is initialized, whatever value scanAt returned last.
     */
    public int getDecoderResult()
    {
        if (initialized) return decoderResult;
        return -1;
    }

    /**
     * Stops capture but leaves initialized set, so stopScan can still clear native state
     * afterward.
     */
    public void stopDecoding()
    {
        if (!initialized) return;

        BrandmarkNativeLibrary.stopCapture();
    }

    public void stopScan()
    {
        // Event 3 is sent only when halt actually cleared an initialized scan.
        if (halt()) dispatch(3);
    }

    public int getStatusCode()
    {
        return BrandmarkNativeLibrary.getStatusCode();
    }

    /**
     * Builds a record from native output. Each image buffer's bytes pass through ImageCodec to a
     * Bitmap and are re-encoded as a PNG data URI at quality 100. A null buffer or any exception
     * writes a fixed string in that column.
     */
    public ScanRecord getResults() {

        ScanRecord record = new ScanRecord();

        try {
            // Buffer key 2 fills the acquired-image column and also updates visibleImage.
            byte[] capt = BrandmarkNativeLibrary.readBytes(2);
            if (capt != null) {
                String encoded = ImageCodec.encodeBase64(capt);
                Bitmap bitmap = ImageCodec.decodeGrayBitmap(encoded);
                visibleImage = "data:image/png;base64," + ImageCodec.encodeBitmap(bitmap, Bitmap.CompressFormat.PNG, 100);
                record.putValue(ScanRecord.acquiredImageColumn, visibleImage);
            } else {
                record.putValue(ScanRecord.acquiredImageColumn, "data:image/png;base64,visible");
            }
        } catch (Exception ignored) {
            record.putValue(ScanRecord.acquiredImageColumn, "data:image/png;base64,visible");
        }

        try {
            // Buffer key 1 fills the decoded-image column and also updates hiddenImage.
            byte[] decoded = BrandmarkNativeLibrary.readBytes(1);
            if (decoded != null) {
                String encoded = ImageCodec.encodeBase64(decoded);
                Bitmap bitmap = ImageCodec.decodeGrayBitmap(encoded);
                hiddenImage = "data:image/png;base64," + ImageCodec.encodeBitmap(bitmap, Bitmap.CompressFormat.PNG, 100);
                record.putValue(ScanRecord.decodedImageColumn, hiddenImage);
            } else {
                record.putValue(ScanRecord.decodedImageColumn, "data:image/png;base64,hidden");
            }
        } catch (Exception ignored) {
            record.putValue(ScanRecord.decodedImageColumn, "data:image/png;base64,hidden");
        }

        // Text slots 0 to 3 go to the result and three decision columns, and they are read even
        // when both image reads failed.
        record.putValue(ScanRecord.resultColumn, BrandmarkNativeLibrary.getText(0));
        record.putValue(ScanRecord.decision1Column, BrandmarkNativeLibrary.getText(1));
        record.putValue(ScanRecord.decision2Column, BrandmarkNativeLibrary.getText(2));
        record.putValue(ScanRecord.decision3Column, BrandmarkNativeLibrary.getText(3));
        record.putValue(ScanRecord.barcodeColumn, barcodeLabel);
        record.putValue(ScanRecord.doculokImageColumn, documentPlaceholder);

        return record;
    }

    /**
     * Returns null when either native buffer is null or empty. Buffer 5 is not read at all if
     * buffer 4 already failed.
     */
    public Bundle getBundle() {

        byte[] vis;
        byte[] hid;

        Bundle bundle = new Bundle();

        vis = BrandmarkNativeLibrary.readBytes(4);
        if ((vis == null) || (vis.length == 0)) return null;
        hid = BrandmarkNativeLibrary.readBytes(5);
        if ((hid == null) || (hid.length == 0)) return null;

        // These values have no data-URI prefix, unlike those written by getResults.
        visibleImage = ImageCodec.encodeBase64(vis);
        hiddenImage = ImageCodec.encodeBase64(hid);

        bundle.putString("visible", visibleImage);
        bundle.putString("decoded", hiddenImage);

        return bundle;
    }


}
