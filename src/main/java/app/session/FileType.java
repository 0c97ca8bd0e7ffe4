/*
 * Names five file kinds a value can take: Document, Audio, Video, Email or Unknown.
 */
package app.session;

public enum FileType {
    Document,
    Audio,
    Video,
    Email,
    Unknown
}
