/*
 * Three callbacks: accept with a file path, open with a file name, close.
 */
package app.callbacks;

public interface FileCallbacks {
    void onAccept(String filePath);
    void onOpen(String fileName);
    void onClose();
}
