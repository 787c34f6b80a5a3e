/*
 * Copies the phone's files and contacts to the first USB partition that has a root document, and
 * merges vCard files back into the contacts. startBackUp picks the drive and shows the dialog,
 * collectFiles lists each category's files one after another through LocalDataHelper, and backUp
 * then copies them on a worker thread through SAFManager, drawing progress through
 * HSApplication.mainHandler. Cancelling works through SAFManager's shared cancel flag. The nested
 * Contact class writes and parses vCard text and builds the insert operations for a merge.
 */
package com.ixrevia.hibackup.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.data.USBFileItem;
import com.ixrevia.hibackup.localfile.LocalDataHelper;
import com.ixrevia.hibackup.logger.XLog;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.saf.SAFManager;
import com.ixrevia.hibackup.utils.DialogUtil;
import com.ixrevia.hibackup.utils.SP;
import com.ixrevia.hibackup.utils.ToastUtil;
import com.ixrevia.hibackup.utils.ToolUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The backup to the USB drive: the checked categories of phone files, and the contacts as one
 * vCard file (suffix SAFManager.VCF), go into BACKUP_DIR on the first partition with access, one
 * folder a category. mergeContact reads such a file back into the phone's contacts.
 */
public class BackUpUtil {
    public static final String TAG = "BackUpUtil";
    public static final String BACKUP_DIR = "Backup";
    /**
     * Prefix of the SP key holding each category's last complete backup time; the FileType name is
     * appended, as in last_backup_time_contact.
     */
    private static final String LAST_BACKUP_TIME = "last_backup_time_";

    public static class BackUpMsg {
        /** When the category was last backed up completely, in ms; 0 when never. */
        public long lastBackUpTime;
    }

    /**
     * Reports of a contacts merge; each caller implements the reports it shows.
     */
    public interface IMergeCallBack {
        /**
         * On success detail is the added count over the file's count, as "3/8"; on failure it is
         * the exception message.
         */
        default void onFinish(boolean isSuccess, String detail) {
        }

        /** Percent of the file's contacts handled. */
        default void onProgress(int progress) {
        }

        /**
         * sucNum counts the cards handled so far, those skipped as already present included, not
         * only the ones added.
         */
        default void onMerge(int sucNum, int totalNum) {
        }
    }

    /**
     * The stored time stays 0 until a backup of the category ends with no failures and without a
     * cancel.
     */
    public static BackUpMsg getLastBackUpTime(Context context, Constant.FileType type) {
        BackUpMsg msg = new BackUpMsg();
        msg.lastBackUpTime = SP.get(LAST_BACKUP_TIME + type.name(), 0L);
        return msg;
    }

    public static String timeFormat(long time) {
        return ToolUtils.formatTime(time, "yyyy-MM-dd HH:mm");
    }

    /**
     * Backs the types up in the background behind a progress dialog whose Cancel stops it, then
     * toasts the result and posts "BACK_UP_SUC". Call on the main thread.
     */
    public static void startBackUp(Activity activity, List<Constant.FileType> types) {
        // Takes the first partition in SAFHelper.usbList whose rootUri is set; later partitions
        // are not used.
        DocumentFile root = null;
        for (SAFHelper.USBState state : SAFHelper.usbList) {
            if (state.rootUri != null) {
                root = state.rootUri;
                break;
            }
        }
        if (root == null) {
            ToastUtil.showShortToast(R.string.no_available_usb);
            return;
        }
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_backup, null);
        Dialog dialog = DialogUtil.showDialogNotBack(activity, view);
        // Cancel only raises the shared flag; backUp notices it at its next check between
        // categories or files.
        view.findViewById(R.id.btn_backup_cancel).setOnClickListener(v -> SAFManager.setCancel(true));
        dialog.show();
        // A Cancel click cannot run before this line, since it is delivered on this same main
        // thread after startBackUp returns, so clearing the flag here does not swallow a click.
        SAFManager.setCancel(false);
        // root is reassigned in the loop above, so the lambda below needs this effectively final
        // copy.
        DocumentFile target = root;
        // collectFiles consumes the list it gets, so it receives a copy and types stays whole for
        // backUp; the copying runs on a new thread because it blocks on I/O.
        collectFiles(activity, new ArrayList<>(types), new LinkedHashMap<>(),
                files -> new Thread(() -> backUp(activity, target, types, files, dialog, view)).start());
    }

    private interface FilesCollected {
        void onCollected(Map<Constant.FileType, List<File>> files);
    }

    /**
     * Lists the phone files of each file type as the local lists find them, one type after the
     * other, since each list arrives on the main thread.
     */
    private static void collectFiles(Context context, List<Constant.FileType> types,
                                     Map<Constant.FileType, List<File>> files, FilesCollected done) {
        // Every type has been listed: hand over the map, whose insertion order follows the types.
        if (types.isEmpty()) {
            done.onCollected(files);
            return;
        }
        // Takes the head of the list; the chain continues only from each finished list's callback,
        // so the local queries run one after another.
        Constant.FileType type = types.remove(0);
        LocalDataHelper.DataType dataType = dataTypeOf(type);
        // Categories with no local file list, contact among them, get no map entry here; backUp
        // handles contact on its own.
        if (dataType == null) {
            collectFiles(context, types, files, done);
            return;
        }
        LocalDataHelper helper = LocalDataHelper.getHelper();
        helper.init(context, dataType);
        helper.setGetFileList(list -> {
            List<File> typeFiles = new ArrayList<>();
            // A null list counts as no files, so the type still gets an empty entry for backUp to
            // iterate.
            if (list != null) {
                for (HSFileItem item : list) {
                    typeFiles.add(new File(item.getFilePath()));
                }
            }
            files.put(type, typeFiles);
            collectFiles(context, types, files, done);
        });
        helper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * Maps a backup category to its local list kind; null means the category has no phone file
     * list to collect.
     */
    private static LocalDataHelper.DataType dataTypeOf(Constant.FileType type) {
        switch (type) {
            case image:
                return LocalDataHelper.DataType.IMAGE;
            case video:
                return LocalDataHelper.DataType.VIDEO;
            case audio:
                return LocalDataHelper.DataType.AUDIO;
            case doc:
                return LocalDataHelper.DataType.DOCUMNET;
            default:
                return null;
        }
    }

    /**
     * Runs on the worker thread: copies each type into its own folder under Backup, counting bytes
     * for the bar and items for the text, then dismisses the dialog and reports on the main
     * thread.
     */
    private static void backUp(Activity activity, DocumentFile root, List<Constant.FileType> types,
                               Map<Constant.FileType, List<File>> files, Dialog dialog, View view) {
        TextView progressText = view.findViewById(R.id.tv_backup_progress);
        ProgressBar progressBar = view.findViewById(R.id.pb_backup);
        long totalSize = 0;
        // Contacts count as one item, the single vCard file; contact plus 10 images makes 11.
        int totalNum = types.contains(Constant.FileType.contact) ? 1 : 0;
        for (List<File> list : files.values()) {
            totalNum += list.size();
            for (File file : list) {
                totalSize += file.length();
            }
        }
        // At least 1 so the percent below cannot divide by zero when only contacts or only empty
        // files are chosen.
        long allSize = Math.max(totalSize, 1);
        int allNum = totalNum;
        // One-element arrays let the lambdas, which can capture only effectively final locals, see
        // the worker's running totals.
        long[] doneSize = {0};
        int[] doneNum = {0};
        Runnable showProgress = () -> {
            progressText.setText(activity.getString(R.string.backing_up, doneNum[0], allNum));
            // Bar percent from bytes: 30 MB done of 120 MB gives 25.
            progressBar.setProgress((int) (doneSize[0] * 100 / allSize));
        };
        HSApplication.mainHandler.post(showProgress);
        // Each byte count SAFManager reports is added to the done bytes and the progress redrawn
        // on the main thread.
        SAFManager.setCallBack(size -> {
            doneSize[0] += size;
            HSApplication.mainHandler.post(showProgress);
        });
        int failNum = 0;
        try {
            // A folder that cannot be made throws, leaving the loop; the catch counts that as one
            // failure and the remaining types are not backed up.
            DocumentFile backupDir = directory(root, BACKUP_DIR);
            for (Constant.FileType type : types) {
                if (SAFManager.getCancel()) {
                    break;
                }
                DocumentFile dir = directory(backupDir, type.name());
                int typeFail = 0;
                if (type == Constant.FileType.contact) {
                    if (!backUpContacts(activity, dir)) {
                        typeFail++;
                    }
                    doneNum[0]++;
                } else {
                    for (File file : files.get(type)) {
                        if (SAFManager.getCancel()) {
                            break;
                        }
                        // A null result is a failed copy only when no cancel caused it, so
                        // cancelling does not show up as failures.
                        if (SAFManager.backupFile(file, dir) == null && !SAFManager.getCancel()) {
                            typeFail++;
                        }
                        doneNum[0]++;
                        HSApplication.mainHandler.post(showProgress);
                    }
                }
                // A type that had any failed file or was cancelled midway keeps its previous time.
                if (typeFail == 0 && !SAFManager.getCancel()) {
                    SP.set(LAST_BACKUP_TIME + type.name(), System.currentTimeMillis());
                }
                failNum += typeFail;
            }
        } catch (Exception e) {
            XLog.e(TAG, "back up fail: " + e);
            failNum++;
        }
        // Unhooks the byte callback so later SAFManager copies do not touch this dialog.
        SAFManager.setCallBack(null);
        boolean cancelled = SAFManager.getCancel();
        // Effectively final copy of failNum for the lambda below.
        int fails = failNum;
        XLog.i(TAG, "back up " + types + " to " + root.getUri() + ": " + doneNum[0] + "/" + allNum
                + ", " + fails + " failed" + (cancelled ? ", cancelled" : ""));
        HSApplication.mainHandler.post(() -> {
            dialog.dismiss();
            if (cancelled) {
                ToastUtil.showShortToast(R.string.backup_cancelled);
            } else if (fails > 0) {
                ToastUtil.showShortToast(activity.getString(R.string.backup_fail, fails));
            } else {
                ToastUtil.showShortToast(R.string.backup_suc);
            }
            // Posted on every outcome, cancel and failure included; ContactActivity refreshes its
            // screen on it.
            EventBus.getDefault().post("BACK_UP_SUC");
        });
    }

    /** The folder name in parent, made when missing. */
    private static DocumentFile directory(DocumentFile parent, String name) {
        DocumentFile dir = parent.findFile(name);
        // An entry of that name that is not a folder is not reused; a new folder is asked for
        // instead.
        if (dir == null || !dir.isDirectory()) {
            dir = parent.createDirectory(name);
        }
        // createDirectory gives null when it fails; the exception ends backUp's loop.
        if (dir == null) {
            throw new IllegalStateException("cannot create " + name + " in " + parent.getUri());
        }
        return dir;
    }

    /** Writes every contact into one vCard file in dir. */
    private static boolean backUpContacts(Context context, DocumentFile dir) {
        // The vCard is first written to the app cache, named Contact_ plus the time as
        // yyyyMMdd_HHmmss plus SAFManager.VCF, and then copied to the drive.
        File vcf = new File(context.getCacheDir(), "Contact_" + ToolUtils.formatTime(System.currentTimeMillis(),
                "yyyyMMdd_HHmmss") + SAFManager.VCF);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(vcf), StandardCharsets.UTF_8)) {
            for (Contact contact : readContacts(context.getContentResolver())) {
                contact.write(out);
            }
        } catch (Exception e) {
            XLog.e(TAG, "contacts to vCard fail: " + e);
            // The cache file is removed on the failure path as well as after the copy below.
            vcf.delete();
            return false;
        }
        boolean done = SAFManager.backupFile(vcf, dir) != null;
        vcf.delete();
        return done;
    }

    /** The names of the phone's contacts in their sort order. */
    public static List<String> getContactInfoOnlyName(Context context) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null,
                ContactsContract.Contacts.SORT_KEY_PRIMARY)) {
            // A null cursor yields an empty list; on an exception the error is logged and the
            // names read so far are returned.
            while (cursor != null && cursor.moveToNext()) {
                // A contact with no display name becomes an empty string, so the list length still
                // equals the contact count.
                names.add(cursor.getString(0) == null ? "" : cursor.getString(0));
            }
        } catch (Exception e) {
            XLog.e(TAG, "read contacts fail: " + e);
        }
        return names;
    }

    /** Fills item from its document on the drive (one query). */
    public static USBFileItem getUsbFile(Uri uri, USBFileItem item) {
        // The path is set before the query, so the item keeps its uri even when the query fails or
        // finds nothing.
        item.setPath(uri.toString());
        try (Cursor cursor = HSApplication.mContext.getContentResolver().query(uri, new String[]{
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_SIZE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                item.setName(name);
                // The pinyin form of the name is kept for sorting and is empty when the name is
                // null.
                item.setPinyinName(name == null ? "" : ToolUtils.getPingYin(name));
                item.setDirectory(DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(1)));
                item.setLastModified(cursor.getLong(2));
                item.setLength(cursor.getLong(3));
            }
        } catch (Exception e) {
            XLog.e(TAG, "read " + uri + " fail: " + e);
        }
        return item;
    }

    /**
     * Adds the contacts of a vCard file that the phone does not hold yet (same name and numbers),
     * reporting each one and the result, then posts "RECOVER_CONTACT". Blocks: call off the main
     * thread.
     */
    public static void mergeContact(DocumentFile file, IMergeCallBack callBack) {
        ContentResolver resolver = HSApplication.mContext.getContentResolver();
        try {
            List<Contact> contacts;
            // The whole file is parsed before anything is written, so a read or parse error adds
            // no contacts.
            try (InputStream in = resolver.openInputStream(file.getUri())) {
                contacts = Contact.parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
            // Keys of the phone's contacts; since each inserted card's key is added too, a card
            // repeated within the file is inserted once.
            Set<String> existing = new HashSet<>();
            for (Contact contact : readContacts(resolver)) {
                existing.add(contact.key());
            }
            int added = 0;
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = contacts.get(i);
                // Set.add returns false for a key already present, which skips that card.
                if (existing.add(contact.key())) {
                    // Each new contact is one batch: a raw contact with no account and its data
                    // rows, which refer back to it.
                    resolver.applyBatch(ContactsContract.AUTHORITY, contact.inserts());
                    added++;
                }
                callBack.onMerge(i + 1, contacts.size());
                // Percent of cards handled, with integer division: card 3 of 8 gives 37. An empty
                // file never enters the loop, so there is no division by zero.
                callBack.onProgress((i + 1) * 100 / contacts.size());
            }
            XLog.i(TAG, "merged " + added + " of " + contacts.size() + " contacts from " + file.getName());
            callBack.onFinish(true, added + "/" + contacts.size());
        } catch (Exception e) {
            XLog.e(TAG, "merge " + file.getUri() + " fail: " + e);
            // String.valueOf turns a null exception message into the text "null".
            callBack.onFinish(false, String.valueOf(e.getMessage()));
        }
        // Posted after success and failure alike.
        EventBus.getDefault().post("RECOVER_CONTACT");
    }

    /** The phone's contacts with their names, numbers and mail addresses. */
    private static List<Contact> readContacts(ContentResolver resolver) {
        // Keyed by contact id, so the rows of one contact gather in one Contact, kept in the
        // cursor's CONTACT_ID order.
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        // Query errors are not caught here; backUpContacts and mergeContact catch them.
        try (Cursor cursor = resolver.query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID, Data.MIMETYPE,
                        Data.DATA1, Data.DATA2, Data.DATA3},
                Data.MIMETYPE + " IN (?, ?, ?)", new String[]{StructuredName.CONTENT_ITEM_TYPE,
                        Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE}, Data.CONTACT_ID)) {
            while (cursor != null && cursor.moveToNext()) {
                Contact contact = contacts.get(cursor.getLong(0));
                if (contact == null) {
                    contact = new Contact();
                    contacts.put(cursor.getLong(0), contact);
                }
                String mime = cursor.getString(1);
                // For a name row DATA1 is the display name, DATA2 the given and DATA3 the family
                // name; for phone and email rows DATA1 is the value and DATA2 the type number.
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    contact.name = cursor.getString(2);
                    contact.givenName = cursor.getString(3);
                    contact.familyName = cursor.getString(4);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    contact.phones.add(new String[]{Contact.phoneType(cursor.getInt(3)), cursor.getString(2)});
                } else {
                    contact.emails.add(new String[]{Contact.emailType(cursor.getInt(3)), cursor.getString(2)});
                }
            }
        }
        return new ArrayList<>(contacts.values());
    }

    /** One contact as a vCard 3.0 entry holds it: FN, N, TEL and EMAIL with their TYPE. */
    static class Contact {
        String name;
        String givenName;
        String familyName;
        /**
         * Each entry is {vCard TYPE, value}, as {"CELL", "555 0100"}; emails have the same shape.
         */
        final List<String[]> phones = new ArrayList<>();
        final List<String[]> emails = new ArrayList<>();

        /** Two contacts are the same when name and numbers are. */
        String key() {
            List<String> numbers = new ArrayList<>();
            for (String[] phone : phones) {
                numbers.add(phone[1].replaceAll("[^0-9+]", ""));
            }
            Collections.sort(numbers);
            return (name == null ? "" : name) + "|" + numbers;
        }

        void write(Writer out) throws java.io.IOException {
            // Lines end in CRLF; values are escaped, TYPE parameters are written as they are.
            out.write("BEGIN:VCARD\r\nVERSION:3.0\r\n");
            out.write("FN:" + escape(name) + "\r\n");
            // N holds family;given followed by three empty parts.
            out.write("N:" + escape(familyName) + ";" + escape(givenName) + ";;;\r\n");
            for (String[] phone : phones) {
                out.write("TEL;TYPE=" + phone[0] + ":" + escape(phone[1]) + "\r\n");
            }
            for (String[] email : emails) {
                out.write("EMAIL;TYPE=" + email[0] + ":" + escape(email[1]) + "\r\n");
            }
            out.write("END:VCARD\r\n");
        }

        ArrayList<ContentProviderOperation> inserts() {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // Index 0 is the raw contact with no account; every data row below takes its id by a
            // back reference to that index.
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name)
                    .withValue(StructuredName.GIVEN_NAME, givenName).withValue(StructuredName.FAMILY_NAME, familyName).build());
            for (String[] phone : phones) {
                // The inverse of phoneType: CELL, HOME and WORK map back, VOICE and any other TYPE
                // become TYPE_OTHER.
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone[1])
                        .withValue(Phone.TYPE, phone[0].equals("CELL") ? Phone.TYPE_MOBILE : phone[0].equals("HOME")
                                ? Phone.TYPE_HOME : phone[0].equals("WORK") ? Phone.TYPE_WORK : Phone.TYPE_OTHER).build());
            }
            for (String[] email : emails) {
                // HOME and WORK map back; INTERNET and any other TYPE become TYPE_OTHER.
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email[1])
                        .withValue(Email.TYPE, email[0].equals("HOME") ? Email.TYPE_HOME : email[0].equals("WORK")
                                ? Email.TYPE_WORK : Email.TYPE_OTHER).build());
            }
            return ops;
        }

        /**
         * Any kind other than mobile, home or work is written as VOICE, which inserts() reads back
         * as TYPE_OTHER.
         */
        static String phoneType(int type) {
            return type == Phone.TYPE_MOBILE ? "CELL" : type == Phone.TYPE_HOME ? "HOME"
                    : type == Phone.TYPE_WORK ? "WORK" : "VOICE";
        }

        /**
         * Any kind other than home or work is written as INTERNET, which inserts() reads back as
         * TYPE_OTHER.
         */
        static String emailType(int type) {
            return type == Email.TYPE_HOME ? "HOME" : type == Email.TYPE_WORK ? "WORK" : "INTERNET";
        }

        /** The entries of a vCard file; folded lines are joined, unknown properties left out. */
        static List<Contact> parse(BufferedReader reader) throws java.io.IOException {
            List<String> lines = new ArrayList<>();
            for (String line; (line = reader.readLine()) != null; ) {
                // A line beginning with a space or tab continues the previous one, minus that
                // first character.
                if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty()) {
                    lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
                } else {
                    lines.add(line);
                }
            }
            List<Contact> contacts = new ArrayList<>();
            Contact contact = null;
            for (String line : lines) {
                int colon = line.indexOf(':');
                // Lines without a colon hold no property and are skipped.
                if (colon < 0) {
                    continue;
                }
                // The value is everything after the first colon, so colons inside the value
                // survive; the part before it splits into the name and its parameters.
                String[] head = line.substring(0, colon).split(";");
                // "item1.TEL" is TEL in a group
                String property = head[0].substring(head[0].indexOf('.') + 1).toUpperCase(Locale.ROOT);
                String value = line.substring(colon + 1);
                String type = "";
                for (int i = 1; i < head.length; i++) {
                    // the first TYPE, as "TYPE=CELL" or vCard 2.1's bare "CELL"
                    String param = head[i].toUpperCase(Locale.ROOT);
                    if (type.isEmpty() && (param.startsWith("TYPE=") || !param.contains("="))) {
                        // TEL;TYPE=cell,voice gives CELL and TEL;HOME gives HOME; parameters such
                        // as CHARSET=UTF-8 are passed over.
                        type = param.startsWith("TYPE=") ? param.substring(5).split(",")[0] : param;
                    }
                }
                // BEGIN:VCARD starts a new card; lines outside a card are skipped.
                if (property.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
                    contact = new Contact();
                } else if (contact == null) {
                    continue;
                } else if (property.equals("END")) {
                    // A card enters the result only once its END is read.
                    contacts.add(contact);
                    contact = null;
                } else if (property.equals("FN")) {
                    contact.name = unescape(value);
                } else if (property.equals("N")) {
                    // Splits on semicolons not preceded by a backslash and keeps empty parts:
                    // Doe;Jane;;; gives Doe and Jane.
                    String[] parts = value.split("(?<!\\\\);", -1);
                    contact.familyName = unescape(parts[0]);
                    contact.givenName = parts.length > 1 ? unescape(parts[1]) : null;
                } else if (property.equals("TEL")) {
                    contact.phones.add(new String[]{type, unescape(value)});
                } else if (property.equals("EMAIL")) {
                    contact.emails.add(new String[]{type, unescape(value)});
                }
            }
            for (Contact c : contacts) {
                // a card without FN is named from its N
                if (c.name == null || c.name.isEmpty()) {
                    // N:Doe;Jane with no FN gives the name Jane Doe; with both parts empty the
                    // name stays empty.
                    c.name = ((c.givenName == null ? "" : c.givenName) + " "
                            + (c.familyName == null ? "" : c.familyName)).trim();
                }
            }
            return contacts;
        }

        private static String escape(String value) {
            // Backslashes are doubled first, so the escapes added after them are not doubled
            // again; a null value is written as empty.
            return value == null ? "" : value.replace("\\", "\\\\").replace(",", "\\,")
                    .replace(";", "\\;").replace("\n", "\\n");
        }

        private static String unescape(String value) {
            // An empty value reads as null, so an empty FN falls back to the N name.
            if (value.isEmpty()) {
                return null;
            }
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // A backslash escapes the next character: \n or \N becomes a line break, any other
                // escaped character stands for itself, and a trailing backslash is kept as it is.
                if (c == '\\' && i + 1 < value.length()) {
                    char next = value.charAt(++i);
                    out.append(next == 'n' || next == 'N' ? '\n' : next);
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
    }
}
