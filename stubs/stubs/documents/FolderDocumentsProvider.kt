// Stand-in for the system's documents provider behind storage access framework tree URIs
// (content://<authority>/tree/<id>). It serves the folders of external storage: a document id is
// a path relative to the storage root, so the tree of the folder "Root" is
// DocumentsContract.buildTreeDocumentUri(authority, "Root"). It answers the document and children
// queries, openFile and createDocument that DocumentFile sends. It is a plain ContentProvider
// because Robolectric's resolver calls the query form that DocumentsProvider leaves unsupported.
// Register it with Robolectric as the system would, with the picked tree's URI permission granted.
package stubs.documents

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

class FolderDocumentsProvider : ContentProvider() {
  private val defaultColumns = arrayOf(
    Document.COLUMN_DOCUMENT_ID,
    Document.COLUMN_DISPLAY_NAME,
    Document.COLUMN_MIME_TYPE,
    Document.COLUMN_SIZE,
    Document.COLUMN_FLAGS,
  )

  override fun onCreate() = true

  private fun fileOf(documentId: String) = File(Environment.getExternalStorageDirectory(), documentId)

  private fun mimeOf(file: File) = when {
    file.isDirectory -> Document.MIME_TYPE_DIR
    else -> URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
  }

  private fun addRow(cursor: MatrixCursor, documentId: String) {
    val file = fileOf(documentId)
    if (!file.exists()) throw FileNotFoundException(documentId)
    cursor.newRow()
      .add(Document.COLUMN_DOCUMENT_ID, documentId)
      .add(Document.COLUMN_DISPLAY_NAME, file.name)
      .add(Document.COLUMN_MIME_TYPE, mimeOf(file))
      .add(Document.COLUMN_SIZE, file.length())
      .add(Document.COLUMN_FLAGS, if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE)
  }

  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?,
  ): Cursor {
    val documentId = DocumentsContract.getDocumentId(uri)
    val cursor = MatrixCursor(projection ?: defaultColumns)
    if (uri.lastPathSegment == "children") {
      fileOf(documentId).list()?.sorted()?.forEach { addRow(cursor, "$documentId/$it") }
    } else {
      addRow(cursor, documentId)
    }
    return cursor
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    // Only android:createDocument is answered. Other calls, such as deleting or renaming a
    // document, go to ContentProvider.call and return null, whereas the system provider carries
    // them out.
    if (method != "android:createDocument" || extras == null) return super.call(method, arg, extras)
    val parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
    val documentId = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME)
    val file = fileOf(documentId)
    val created = if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) file.mkdir() else file.createNewFile()
    // A name that is already taken makes creation fail here, whereas the system provider picks a
    // unique name instead.
    if (!created) throw IllegalStateException("Could not create $documentId")
    val uri = if (DocumentsContract.isTreeUri(parent)) {
      DocumentsContract.buildDocumentUriUsingTree(parent, documentId)
    } else {
      DocumentsContract.buildDocumentUri(parent.authority, documentId)
    }
    return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, uri) }
  }

  override fun getType(uri: Uri): String = mimeOf(fileOf(DocumentsContract.getDocumentId(uri)))

  override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
    throw UnsupportedOperationException()

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
}
