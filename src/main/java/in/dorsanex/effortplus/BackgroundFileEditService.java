package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.dao.FormFileRepository;
import in.dorsanex.effortplus.dao.NoteStore;
import in.dorsanex.effortplus.dao.SectionFileStore;
import in.dorsanex.effortplus.model.ArticleMediaRecord;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.MediaValue;

import java.io.File;

/**
 * Finalizes the edits of the media that wait to be uploaded. A file is captured, stamped and
 * compressed while its form is filled; once the form is saved (the queries leave out temporary
 * forms) and its local file is there, the form file, section file or note file is marked
 * file_edit_finalized, which is what BackgroundFileTransferService uploads. A pass that finalized
 * any sends "in.dorsanex.effortplus.FILE_EDIT_FINALIZED" and hands on to the transfers.
 */
public class BackgroundFileEditService extends JobIntentService {

    /**
     * Cleared, with the other services' flags, when the user interrupts a sync: the pass stops at
     * the next file. enqueue sets it again.
     */
    public static boolean enabled = true;

    /** Sets enabled back to true and queues a pass under job id 1010. */
    static void enqueue(Context context) {
        enabled = true;
        JobIntentService.enqueueWork(context, BackgroundFileEditService.class, 1010,
                new Intent(context, BackgroundFileEditService.class));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        int finalized = 0;
        FormFileRepository formFiles = FormFileRepository.getInstance(context);
        for (MediaValue file : formFiles.getPendingUploads(true)) {
            if (!enabled) {
                return;
            }
            if (isPresent(file.getLocalMediaPath())) {
                formFiles.updateFileEditFinalized(file.getLocalId(), "true");
                finalized++;
            }
        }
        SectionFileStore sectionFiles = SectionFileStore.getInstance(context);
        for (Attachment file : sectionFiles.getPendingUploads(true)) {
            if (!enabled) {
                return;
            }
            if (isPresent(file.getLocalMediaPath())) {
                sectionFiles.setFileEditFinalized(file.getLocalId(), "true");
                finalized++;
            }
        }
        NoteStore notes = NoteStore.getInstance(context);
        for (ArticleMediaRecord note : notes.getNotesToUpload(true)) {
            if (!enabled) {
                return;
            }
            if (isPresent(note.getLocalMediaPath())) {
                notes.setFileEditFinalized(note.getLocalId(), "true");
                finalized++;
            }
        }
        EffortApplication.log("BackgroundFileEditService", "Finalized " + finalized + " file edits.");
        if (finalized > 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("in.dorsanex.effortplus.FILE_EDIT_FINALIZED"));
            BackgroundFileTransferService.enqueue(context, new Intent(context, BackgroundFileTransferService.class));
        }
    }

    private static boolean isPresent(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
