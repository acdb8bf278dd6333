/*
 * Stand-in for the commercial jscape file transfer library (com.jscape.*), which cannot be had.
 * Written from the calls this program makes; FTP/FTPS work is handed on to Apache commons-net,
 * SFTP work to JSch.
 */
package com.jscape.filetransfer;

/**
 * Receives the events of a FileTransfer (see FileTransfer.addFileTransferListener).
 */
public interface FileTransferListener {

	void connected(FileTransferConnectedEvent event);

	void disconnected(FileTransferDisconnectedEvent event);

	void upload(FileTransferUploadEvent event);

	void download(FileTransferDownloadEvent event);

	void progress(FileTransferProgressEvent event);

	void commandSent(FileTransferCommandEvent event);

	void responseReceived(FileTransferResponseEvent event);

	void deleteDir(FileTransferDeleteDirEvent event);

	void deleteFile(FileTransferDeleteFileEvent event);

	void renameFile(FileTransferRenameFileEvent event);

	void createDir(FileTransferCreateDirEvent event);

	void changeDir(FileTransferChangeDirEvent event);
}
