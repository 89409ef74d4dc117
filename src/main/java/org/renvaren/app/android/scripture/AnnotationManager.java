/*
 * Stores user annotations as one file per chapter in an "annotations" folder under the app's
 * private storage, with each file named from its collection, book and chapter. Loading a chapter
 * parses its file into a fresh AnnotationSet on that chapter, and loadAllAnnotations merges every
 * file in the folder into one set. A change is a read-modify-write: the book is loaded, the
 * chapter's file is reloaded, the change is applied, and the chapter is written back, or its file
 * is deleted once it holds no annotations. Storage and the DataManager are reached through the
 * application context, which must be a ScriptureApplication.
 */
package org.renvaren.app.android.scripture;

import android.content.Context;
import android.util.Log;

import core.app.android.common.AppStorage;
import core.app.lib.common.io.FileUtils;
import core.app.lib.scripture.annotation.AnnotationChange;
import core.app.lib.scripture.annotation.AnnotationParser;
import core.app.lib.scripture.annotation.AnnotationSerializer;
import core.app.lib.scripture.annotation.AnnotationSet;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Library;
import core.app.lib.engine.scripture.model.Reference;
import lib.app.core.android.base.files.PathUtils;
import lib.app.core.shared.base.TextFileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AnnotationManager {
    private Context appContext;
    private Library bookRepository;

    public AnnotationManager(Context context, Library repository)
    {
        // Only the application context is kept, so the manager does not hold on to an activity,
        // and getScriptureManager can cast it to ScriptureApplication.
        appContext = context.getApplicationContext();
        bookRepository = repository;
    }

    private List<String> listAnnotationFileNames()
    {
        // The result may be null or empty, and loadAllAnnotations treats both as no files.
        return FileUtils.getFileNames(annotationsDirectory());
    }

    private String annotationFilePath(BookCollection collection, Book book, Chapter chapter)
    {
        // The serializer picks the name, so loading, saving and deleting a chapter all go through
        // the same path.
        String name = AnnotationSerializer.getFileName(collection, book, chapter);
        return PathUtils.combine(annotationsDirectory(), name);
    }

    private String annotationsDirectory()
    {
        return PathUtils.combine(getStorage().getPrivateFolder(), "annotations");
    }

    private DataManager getScriptureManager()
    {
        // This throws ClassCastException if the application class is not ScriptureApplication.
        return ((ScriptureApplication)appContext).getPageLoader();
    }

    private AppStorage getStorage()
    {
        return getScriptureManager().getStorage();
    }

    /**
     * Parsed entries are added to the given set, so several files can be merged into one set; a
     * file that cannot be read leaves the set unchanged and gives false.
     */
    private boolean parseAnnotations(AnnotationSet annotations, String pathname)
    {
        // A null result means the file could not be read, so parsing is skipped and the method
        // returns false.
        StringBuilder contents = TextFileUtils.readFile(pathname);
        if (contents != null) {
            try {
                InputStream inputStream =
                        new ByteArrayInputStream(contents.toString().getBytes("UTF-8"));
                try {
                    AnnotationParser annosParser = new AnnotationParser();
                    annosParser.setAnnotations(annotations);
                    annosParser.parse(inputStream);
                    // If parse or finish throws, the rest is skipped, but entries already added
                    // stay in the set.
                    annosParser.finish();
                } finally {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e("Annotations", e.getMessage());
                return false;
            }
        }
        return contents != null;
    }

    public void applyAnnotationChange(AnnotationChange annoChange)
    {
        Reference anchor = annoChange.getReference();
        BookCollection collection = bookRepository.getCollectionById(anchor.getCollectionId());
        Book book = null;
        if (collection != null) {
            book = collection.getBook(anchor.getBookId());
        }
        // A missing collection or book turns the whole change into a no-op.
        if (book != null) {
            getScriptureManager().ensureBookLoaded(collection, book);
            Chapter chapter = book.getChapter(anchor.getChapterNumber());

            // The file is reloaded before the change is applied, so the saved state of the chapter
            // is what the change builds on; a file that cannot be read is not overwritten.
            if (!loadChapterAnnotations(collection, book, chapter)) {
                return;
            }
            chapter.getAnnotations().apply(annoChange.getAction(), annoChange.getAnnotation());
            chapter.refreshAnnotations();
            saveChapterAnnotations(collection, book, chapter);
        }
    }

    public AnnotationSet loadAllAnnotations()
    {
        List<String> annoFiles = listAnnotationFileNames();
        String dirpath = annotationsDirectory();
        AnnotationSet annotations = new AnnotationSet();
        if (annoFiles != null && !annoFiles.isEmpty()) {
            for (String fname : annoFiles) {
                String path = PathUtils.combine(dirpath, fname);
                // The result is ignored, so a file that fails is skipped and the loop goes on;
                // entries it added before failing stay in the merged set.
                parseAnnotations(annotations, path);
            }
        }
        return annotations;
    }

    public boolean loadChapterAnnotations(BookCollection collection, Book book, Chapter chapter)
    {
        String pathname = annotationFilePath(collection, book, chapter);
        // With no file, the chapter keeps whatever annotations it already has and true is
        // returned, so applyAnnotationChange builds on that state.
        if (FileUtils.exists(pathname)) {
            AnnotationSet annotations = new AnnotationSet();
            boolean parsed = parseAnnotations(annotations, pathname);
            // The new set is assigned even when parsing failed, so the chapter then holds only
            // what was parsed before the failure; false tells applyAnnotationChange not to save
            // over the file.
            chapter.setAnnotations(annotations);
            return parsed;
        }
        return true;
    }

    public void saveChapterAnnotations(BookCollection collection, Book book, Chapter chapter)
    {
        String pathname = annotationFilePath(collection, book, chapter);
        if (chapter.hasAnnotations()) {
            String contents = new AnnotationSerializer().serialize(collection, book, chapter);
            // The folder is created first, so a save works even before the annotations folder
            // exists.
            FileUtils.createFolder(FileUtils.getFolder(pathname));
            getStorage().writeTextFile(pathname, contents);
        } else if (FileUtils.exists(pathname)) {
            // No annotations left for this chapter, so remove its file
            FileUtils.delete(pathname);
        }
    }

}
