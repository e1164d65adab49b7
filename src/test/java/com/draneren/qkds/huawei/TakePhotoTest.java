/*
 * Exercises the photo flow the game starts through AppActivity: camera or album, then a 224 x 224
 * crop into cache/small.jpg, with the result sent back as "ok$<path>" or "cancel". Each test plays
 * the other screens itself: it writes JPEGs where the camera or crop would and answers the
 * activity TakePhoto started for result. Type 1 keeps album picks under numbered qz names, and
 * type 2 hands Uris to a waiting callback instead of sending a result.
 */
package com.draneren.qkds.huawei;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.draneren.qkds.huawei.GameResults.sent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {
    /**
     * The folder under external storage where the tests expect captures, crops and saved results.
     */
    private final File cache = new File(Environment.getExternalStorageDirectory(), AppActivity.appDirName + "/cache");

    @Before
    public void forgetStorageRoots() throws Exception {
        // FileProvider caches its roots process-wide; each test has its own external storage.
        Field cachedRoots = FileProvider.class.getDeclaredField("sCache");
        cachedRoots.setAccessible(true);
        ((Map<?, ?>) cachedRoots.get(null)).clear();
    }

    /** The game asks for a photo; the TakePhoto screen that AppActivity starts opens. */
    private TakePhoto open(boolean camera, String callbackID, int type) {
        // AppActivity must exist first: the static photo calls start TakePhoto from its stored
        // instance, and with startActivity rather than for result, hence getNextStartedActivity.
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        if (camera) {
            AppActivity.startCameraPicCut(callbackID, type);
        } else {
            AppActivity.startImageCaptrue(callbackID, type);
        }
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(TakePhoto.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TakePhoto.class, intent).setup().get();
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        // ImageIO returns false when it has no writer, so the assertion catches a file that was
        // never written.
        assertTrue(ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file));
    }

    /** The screen that TakePhoto started last answers. */
    private static void answer(TakePhoto photo, int resultCode, Intent result) {
        // Replies to whatever TakePhoto last started for result, without checking which screen it
        // was.
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, resultCode, result);
    }

    /** The crop screen crops to 224 x 224 into cache/small.jpg and answers. */
    private void crop(TakePhoto photo, Uri source, int resultCode) throws Exception {
        Intent crop = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(source, crop.getData());
        assertEquals(224, crop.getIntExtra("outputX", 0));
        assertEquals(224, crop.getIntExtra("outputY", 0));
        Uri output = crop.getParcelableExtra("output");
        assertEquals(new File(cache, "small.jpg").getPath(), output.getPath());
        // Only a successful crop leaves a file at the output, matching a crop screen that writes
        // nothing when cancelled.
        if (resultCode == Activity.RESULT_OK) {
            writeJpeg(new File(output.getPath()), 224, 224);
        }
        shadowOf(photo).receiveResult(crop, resultCode, new Intent());
    }

    @Test
    public void cameraPhotoIsCroppedAndSaved() throws Exception {
        TakePhoto photo = open(true, "cam1", 0);
        // The camera gets a content Uri from the app's file provider rather than a file path, and
        // it points at captureFile.
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri shared = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", shared.getScheme());
        assertEquals(photo.getPackageName() + ".fileprovider", shared.getAuthority());
        File shot = photo.captureFile;
        // The name is IMG_, eight digits, an underscore, six digits and .jpg, inside cache.
        assertTrue(shot.getName(), shot.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(cache, shot.getParentFile());
        writeJpeg(shot, 640, 480);
        // A null reply intent from the camera still continues to the crop, since the photo is
        // already in captureFile.
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);

        crop(photo, shared, Activity.RESULT_OK);
        File saved = new File(cache, "temp.jpg");
        // For type 0 the crop is saved as temp.jpg, and TakePhoto finishes after sending the
        // result.
        assertEquals(List.of("ok$" + saved.getPath()), sent("cam1"));
        assertTrue(saved.length() > 0);
        assertTrue(photo.isFinishing());
    }

    @Test
    public void albumPhotosOfType1AreKeptUnderNewNames() throws Exception {
        for (String id : new String[]{"alb1", "alb2"}) {
            TakePhoto photo = open(false, id, 1);
            Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
            // The picked files lie outside cache, so the saved copies under cache are new files.
            File picked = new File(cache.getParentFile(), id + ".jpg");
            writeJpeg(picked, 300, 500);
            Uri pickedUri = Uri.fromFile(picked);
            shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pickedUri));
            crop(photo, pickedUri, Activity.RESULT_OK);
        }
        // The counter is process-wide, so the first number depends on what ran before.
        String first = sent("alb1").get(0);
        // The regex keeps only the digits between qz and .jpg, e.g. .../qz5.jpg gives 5, and the
        // second pick must then be qz6.jpg.
        int index = Integer.parseInt(first.replaceAll(".*/qz(\\d+)\\.jpg$", "$1"));
        assertEquals("ok$" + new File(cache, "qz" + index + ".jpg").getPath(), first);
        assertEquals(List.of("ok$" + new File(cache, "qz" + (index + 1) + ".jpg").getPath()), sent("alb2"));
        assertTrue(new File(cache, "qz" + index + ".jpg").isFile());
    }

    @Test
    public void cancelAtAnyStepAnswersCancel() throws Exception {
        // Cancelling the camera, the album or the crop each sends "cancel" once under its own ID.
        TakePhoto camera = open(true, "c1", 0);
        answer(camera, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());

        TakePhoto album = open(false, "c2", 0);
        answer(album, Activity.RESULT_CANCELED, null);

        TakePhoto cropped = open(true, "c3", 0);
        writeJpeg(cropped.captureFile, 64, 64);
        answer(cropped, Activity.RESULT_OK, null);
        // The crop's source for a camera shot is the share Uri of captureFile, which toShareUri
        // rebuilds.
        crop(cropped, TakePhoto.toShareUri(cropped, cropped.captureFile), Activity.RESULT_CANCELED);

        assertEquals(List.of("cancel"), sent("c1"));
        assertEquals(List.of("cancel"), sent("c2"));
        assertEquals(List.of("cancel"), sent("c3"));
    }

    @Test
    public void chooserModeHandsThePickedUriToTheWaitingCallback() {
        List<Object> received = new ArrayList<>();
        TakePhoto picked = open(false, "ch1", 2);
        // The callbacks are set after open and before the answer arrives; singleCallback takes a
        // Uri, multiCallback an array.
        picked.singleCallback = received::add;
        Uri image = Uri.parse("content://media/external/images/media/12");
        answer(picked, Activity.RESULT_OK, new Intent().setData(image));
        // The callback is cleared once used, so it is not held afterwards.
        assertNull(picked.singleCallback);

        TakePhoto cancelled = open(false, "ch2", 2);
        cancelled.multiCallback = received::add;
        answer(cancelled, Activity.RESULT_CANCELED, null);

        // The camera writes to EXTRA_OUTPUT and may answer with no intent.
        TakePhoto shot = open(true, "ch3", 2);
        shot.multiCallback = received::add;
        answer(shot, Activity.RESULT_OK, null);
        TakePhoto dropped = open(true, "ch4", 2);
        dropped.singleCallback = received::add;
        answer(dropped, Activity.RESULT_CANCELED, null);

        assertEquals(image, received.get(0));
        assertArrayEquals(new Uri[]{Uri.parse("")}, (Uri[]) received.get(1));
        // With no reply intent, the camera's Uri comes from captureFile.
        assertArrayEquals(new Uri[]{TakePhoto.toShareUri(shot, shot.captureFile)}, (Uri[]) received.get(2));
        assertEquals(Uri.parse(""), received.get(3));
        assertTrue(picked.isFinishing() && cancelled.isFinishing() && shot.isFinishing() && dropped.isFinishing());
        // Picks and cancels in chooser mode send nothing through sendResult.
        assertEquals(List.of(), sent("ch1"));
        assertEquals(List.of(), sent("ch2"));
        assertEquals(List.of(), sent("ch4"));
    }
}
