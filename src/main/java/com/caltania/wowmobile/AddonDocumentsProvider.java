/*
 * Exposes the game's Interface/AddOns folder to Android Files apps as a single storage root named
 * "forever". Document IDs are "forever:" followed by a slash-separated path relative to that
 * folder. relative() strips the prefix, and AddonFiles resolves and checks the path. Queries build
 * MatrixCursor rows through include(). Writes, creates, renames and deletes each hold a shared
 * ForeverStorage lock through writeSession() and then call changed() so listings refresh. Every
 * IOException leaves as a FileNotFoundException, because that is the only checked exception the
 * provider methods declare.
 */
package com.caltania.wowmobile;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import com.caltania.wowmobile.official.ForeverStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import pub.wowimito.R;

public final class AddonDocumentsProvider extends DocumentsProvider {
    /**
     * Default projection for queryRoots when the caller passes null; DOC_COLUMNS plays the same
     * role for document queries.
     */
    private static final String[] ROOT_COLUMNS = {
        DocumentsContract.Root.COLUMN_ROOT_ID,
        DocumentsContract.Root.COLUMN_DOCUMENT_ID,
        DocumentsContract.Root.COLUMN_TITLE,
        DocumentsContract.Root.COLUMN_SUMMARY,
        DocumentsContract.Root.COLUMN_FLAGS,
        DocumentsContract.Root.COLUMN_ICON,
        DocumentsContract.Root.COLUMN_MIME_TYPES
    };
    private static final String[] DOC_COLUMNS = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_FLAGS,
        DocumentsContract.Document.COLUMN_SIZE,
        DocumentsContract.Document.COLUMN_LAST_MODIFIED
    };

    /**
     * Reference-counted lock shared by overlapping write operations: it is acquired when the count
     * leaves zero and closed when it returns to zero; both fields are only touched inside
     * synchronized methods.
     */
    private ForeverStorage writerLock;
    private int writers;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Rebuilt on every call, so a game install or removal takes effect at once; it refuses a game
     * folder whose absolute and canonical paths differ, meaning some part of the path is a link.
     */
    private AddonFiles files() throws IOException {
        File files = getContext().getFilesDir();
        if (!ForeverStorage.hasGameFiles(files)) throw new IOException("Install WoW Forever first.");
        File game = ForeverStorage.gameFolder(files.getCanonicalFile());
        if (!game.getAbsoluteFile().equals(game.getCanonicalFile())) {
            throw new IOException("Linked game folders are not exposed.");
        }
        return new AddonFiles(game);
    }

    /**
     * For example "forever:MyAddon/Core.lua" gives "MyAddon/Core.lua", and the root ID "forever:"
     * gives "", which AddonFiles treats as the AddOns folder itself.
     */
    private static String relative(String documentId) throws IOException {
        if (documentId == null || !documentId.startsWith("forever:")) throw new IOException("Unknown addon document.");
        return documentId.substring("forever:".length());
    }

    /**
     * Only the message is kept, so the client sees the text of the original error.
     */
    private static FileNotFoundException unavailable(IOException error) {
        return new FileNotFoundException(error.getMessage());
    }

    /**
     * The returned handle must be closed exactly once, or the count never returns to zero and the
     * lock stays held; if acquire throws, writers is not incremented.
     */
    private synchronized AutoCloseable writeSession() throws IOException {
        if (writerLock == null) writerLock = ForeverStorage.acquire(getContext().getFilesDir());
        writers++;
        return this::releaseWriter;
    }

    /**
     * The field is cleared before close(), so a later session acquires a fresh lock even if this
     * close throws.
     */
    private synchronized void releaseWriter() throws IOException {
        if (--writers == 0) {
            ForeverStorage lock = writerLock;
            writerLock = null;
            lock.close();
        }
    }

    /**
     * Sends a single notification on the bare authority URI rather than on each changed document.
     */
    private void changed() {
        String authority = getContext().getPackageName() + ".addons";
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + authority), null);
    }

    @Override
    public Cursor queryRoots(String[] requested) {
        MatrixCursor cursor = new MatrixCursor(requested != null ? requested : ROOT_COLUMNS);
        // With no game installed the cursor is empty, so the root disappears from Files apps
        // instead of showing an error.
        if (!ForeverStorage.hasGameFiles(getContext().getFilesDir())) return cursor;
        MatrixCursor.RowBuilder row = cursor.newRow();
        put(row, cursor, DocumentsContract.Root.COLUMN_ROOT_ID, "forever");
        put(row, cursor, DocumentsContract.Root.COLUMN_DOCUMENT_ID, "forever:");
        put(row, cursor, DocumentsContract.Root.COLUMN_TITLE, "WoW Imito");
        put(row, cursor, DocumentsContract.Root.COLUMN_SUMMARY, "Forever add-ons");
        put(row, cursor, DocumentsContract.Root.COLUMN_MIME_TYPES, "*/*");
        put(row, cursor, DocumentsContract.Root.COLUMN_ICON, R.mipmap.ic_wrathrt_launcher);
        // FLAG_SUPPORTS_IS_CHILD tells clients they may call isChildDocument below;
        // FLAG_SUPPORTS_CREATE allows new top-level add-on folders.
        put(row, cursor, DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.FLAG_LOCAL_ONLY
                | DocumentsContract.Root.FLAG_SUPPORTS_CREATE
                | DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD);
        return cursor;
    }

    /**
     * Skips columns missing from the caller's projection, so a narrow projection never receives
     * values it did not ask for.
     */
    private static void put(MatrixCursor.RowBuilder row, MatrixCursor cursor, String column, Object value) {
        if (cursor.getColumnIndex(column) >= 0) row.add(column, value);
    }

    /**
     * Add-on source extensions are forced to text/plain so text editors accept them. For example
     * "Core.LUA" lowercases to "lua" and becomes text/plain; other extensions use the platform
     * map, and unknown ones fall back to octet-stream.
     */
    private static String mime(File file) {
        if (file.isDirectory()) return DocumentsContract.Document.MIME_TYPE_DIR;
        String name = file.getName();
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (Arrays.asList("lua", "toc", "xml", "txt", "md").contains(extension)) return "text/plain";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    private void include(MatrixCursor cursor, AddonFiles files, String name) throws IOException {
        File file = files.resolve(name);
        if (!file.exists()) throw new FileNotFoundException("Addon file is missing.");
        boolean writable = AddonFiles.writable(name);
        // Protected control add-on folders and their contents get no delete, rename or write
        // flags.
        int flags = writable ? DocumentsContract.Document.FLAG_SUPPORTS_DELETE
                | DocumentsContract.Document.FLAG_SUPPORTS_RENAME : 0;
        if (file.isDirectory()) {
            // The root (empty name) is not writable, yet it still allows creating children so
            // users can add their own add-on folders.
            if (name.isEmpty() || writable) flags |= DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;
        } else if (writable) {
            flags |= DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
        }

        MatrixCursor.RowBuilder row = cursor.newRow();
        put(row, cursor, DocumentsContract.Document.COLUMN_DOCUMENT_ID, "forever:" + name);
        put(row, cursor, DocumentsContract.Document.COLUMN_DISPLAY_NAME, name.isEmpty() ? "Forever add-ons" : file.getName());
        put(row, cursor, DocumentsContract.Document.COLUMN_MIME_TYPE, mime(file));
        put(row, cursor, DocumentsContract.Document.COLUMN_FLAGS, flags);
        // Size is reported only for regular files and left null for directories.
        put(row, cursor, DocumentsContract.Document.COLUMN_SIZE, file.isFile() ? file.length() : null);
        put(row, cursor, DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public Cursor queryDocument(String documentId, String[] requested) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(requested != null ? requested : DOC_COLUMNS);
        try {
            include(cursor, files(), relative(documentId));
            return cursor;
        } catch (IOException error) {
            throw unavailable(error);
        }
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] requested, String sort) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(requested != null ? requested : DOC_COLUMNS);
        try {
            AddonFiles files = files();
            File[] children = files.resolve(relative(parentId)).listFiles();
            // listFiles returns null when the path is not a directory or cannot be read.
            if (children == null) throw new IOException("Addon folder is unavailable.");
            Arrays.sort(children, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
            for (File child : children) {
                // Hidden entries and links are left out, so no document ID ever names one; resolve
                // would reject those IDs anyway.
                if (child.getName().startsWith(".") || Files.isSymbolicLink(child.toPath())) continue;
                include(cursor, files, files.relative(child));
            }
            // Ties the cursor to this folder's children URI so clients can watch it for changes.
            cursor.setNotificationUri(getContext().getContentResolver(), DocumentsContract.buildChildDocumentsUri(
                getContext().getPackageName() + ".addons", parentId));
            return cursor;
        } catch (IOException error) {
            throw unavailable(error);
        }
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        try {
            AddonFiles files = files();
            Path parent = files.resolve(relative(parentId)).toPath();
            Path child = files.resolve(relative(documentId)).toPath();
            // Path.startsWith compares whole name elements, so "Foo" is not treated as the parent
            // of "FooBar"; a document is never its own child, and any resolution error answers
            // false.
            return !parent.equals(child) && child.startsWith(parent);
        } catch (IOException error) {
            return false;
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal cancellation) throws FileNotFoundException {
        AutoCloseable writer = null;
        try {
            if (cancellation != null) cancellation.throwIfCanceled();
            String name = relative(documentId);
            // Any mode containing "w" ("w", "wt", "wa", "rw", "rwt") is a write; protected add-ons
            // are refused before the lock is taken.
            boolean writing = mode.contains("w");
            if (writing && !AddonFiles.writable(name)) throw new IOException("WoW Imito's control addons are read-only.");
            if (writing) writer = writeSession();
            File file = files().resolve(name);
            if (!file.isFile()) throw new IOException("Addon file is missing.");
            // Reads need no session; the descriptor is returned directly.
            if (!writing) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            // The write session stays held until the client closes the descriptor.
            AutoCloseable activeWriter = writer;
            // The close listener runs on the main looper when the client closes the descriptor: it
            // releases the session, then notifies listeners so the new size and time show up.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode), new Handler(Looper.getMainLooper()), error -> {
                try {
                    activeWriter.close();
                } catch (Exception ignored) {
                }
                changed();
            });
            // Ownership has passed to the listener; clearing the local variable keeps the finally
            // block from releasing the session a second time.
            writer = null;
            return descriptor;
        } catch (IOException error) {
            throw unavailable(error);
        } finally {
            // Reached with a live session only when something failed before the handoff, such as a
            // missing file or an open() error.
            if (writer != null) try {
                writer.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        try (AutoCloseable ignored = writeSession()) {
            AddonFiles files = files();
            File child = files.create(relative(parentId), displayName, DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType));
            changed();
            return "forever:" + files.relative(child);
        } catch (Exception error) {
            throw new FileNotFoundException(error.getMessage());
        }
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        try (AutoCloseable ignored = writeSession()) {
            AddonFiles files = files();
            File renamed = files.rename(relative(documentId), displayName);
            changed();
            return "forever:" + files.relative(renamed);
        } catch (Exception error) {
            throw new FileNotFoundException(error.getMessage());
        }
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        try (AutoCloseable ignored = writeSession()) {
            files().delete(relative(documentId));
            changed();
        } catch (Exception error) {
            throw new FileNotFoundException(error.getMessage());
        }
    }

}
