package nl.lorvaria.xmppclient;

import static org.junit.Assert.assertArrayEquals;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
	XMPPConnection user;
	FileTransferManager userFiles;

	@Before
	public void userIsOnlineAsSmack() throws Exception {
		user = AppDriver.peer("user");
		FileTransferNegotiator.setServiceEnabled(user, true);
		userFiles = new FileTransferManager(user);
	}

	@After
	public void logout() {
		user.disconnect();
		XMPPClient.connection.disconnect();
	}

	@Test
	public void offeredFileIsSavedUnderDownloadsWithItsLastNameSegment() throws Exception {
		AppDriver.login("ivan");
		byte[] bytes = "a file for ivan".getBytes();
		userFiles.createOutgoingFileTransfer(XMPPClient.myJID)
				.sendStream(new ByteArrayInputStream(bytes), "notes/for-ivan.txt", bytes.length, "notes");
		File saved = new File(Environment.getExternalStorageDirectory(), "xmppclient/downloads5/for-ivan.txt");
		AppDriver.waitFor(() -> saved.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void sendfileMenuSendsThePictureToUser() throws Exception {
		File received = File.createTempFile("received", ".png");
		userFiles.addFileTransferListener(request -> {
			try {
				request.accept().recieveFile(received);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		byte[] bytes = new byte[20000];
		new java.util.Random(7).nextBytes(bytes);
		Files.write(new File(Environment.getExternalStorageDirectory(), "android_slotjes2.png").toPath(), bytes);
		MasterView mv = AppDriver.login("ivan");
		AppDriver.choose(mv, "sendfile");
		AppDriver.waitFor(() -> received.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));
	}
}
