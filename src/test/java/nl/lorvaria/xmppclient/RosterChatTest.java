/*
 * Roster, presence, contact menu and chat tests. Before each test bert saves a photo in his vCard,
 * a short session of anna's sets up a mutual subscription, and bert goes online with status "at
 * work"; only then does the app log in as anna. The tests check the roster row, the state spinner,
 * a second roster that outlives the first, alias and removal from the contact menu, sending and
 * the choice of recipient, an incoming chat with sound, tab colour and notification, and a message
 * from a stranger.
 */
package nl.lorvaria.xmppclient;

import static nl.lorvaria.xmppclient.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.*;
import android.widget.*;

import java.nio.file.*;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.*;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** The roster, presence, contact menu and chat jobs: anna logs in with bert already online. */
@RunWith(RobolectricTestRunner.class)
public class RosterChatTest {
	static final String ANNA = "anna@xmpp.example";
	static final String BERT = "bert@xmpp.example";
	XMPPConnection bert;
	ActivityController<MasterView> controller;
	MasterView mv;
	RosterView rv;

	@Before
	public void bertWithAPhotoIsOnlineBeforeAnnaLogsIn() throws Exception {
		bert = peer("bert");
		VCard card = new VCard();
		// The app's own icon serves as the photo, so the row must show it as a bitmap.
		card.setAvatar(Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png")));
		card.save(bert);
		XMPPConnection anna = peer("anna");
		anna.getRoster().createEntry(BERT, "Bert", null);
		bert.getRoster().createEntry(ANNA, null, null);
		// Waiting for type both ensures each side sees the other's presence.
		waitFor(() -> anna.getRoster().getEntry(BERT) != null && anna.getRoster().getEntry(BERT).getType() == RosterPacket.ItemType.both);
		// Anna's setup session ends here, so the app's login is her only session.
		anna.disconnect();
		// Sent before anna logs in, so the test shows that presences of contacts who were already
		// online are not lost.
		bert.sendPacket(new Presence(Presence.Type.available, "at work", 0, Presence.Mode.available));
		controller = start("anna");
		mv = controller.get();
		rv = (RosterView) mv.getLocalActivityManager().getActivity("roster");
		// Showing tab 1 creates the messages activity that messages() fetches by id; tab 0 then
		// brings back the roster.
		mv.switchTab(1);
		mv.switchTab(0);
		waitFor(() -> row(BERT) >= 0 && row(ANNA) >= 0);
	}

	@After
	public void logout() {
		bert.disconnect();
		XMPPClient.connection.disconnect();
	}

	int row(String jid) {
		ListAdapter adapter = rv.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((RosterItem) adapter.getItem(i)).getJID().equals(jid)) return i;
		}
		// -1 means the JID is not listed, which is why the waits test for >= 0.
		return -1;
	}

	View rowView(String jid) {
		return rv.getListAdapter().getView(row(jid), null, rv.getListView());
	}

	MessageView messages() {
		return (MessageView) mv.getLocalActivityManager().getActivity("messages");
	}

	/**
	 * Passing a used row as the recycled view checks that getView resets what the reused row held.
	 */
	View lastRow(View recycled) {
		ListView list = messages().getListView();
		return list.getAdapter().getView(MasterView.messages.size() - 1, recycled, list);
	}

	@Test
	public void contactOnlineBeforeLoginIsListedWithAliasColourStatusAndPhoto() {
		View row = rowView(BERT);
		assertEquals("Bert", text(row, R.id.toptext));
		assertEquals(mv.getResources().getColor(R.color.jid_green), ((TextView) row.findViewById(R.id.toptext)).getCurrentTextColor());
		assertEquals("at work", text(row, R.id.bottomtext));
		assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
		// The own entry is labelled "Me" instead of the JID.
		assertEquals("Me", text(rowView(ANNA), R.id.toptext));
	}

	@Test
	public void stateSpinnerSendsThatPresence() throws Exception {
		Spinner spinner = (Spinner) rv.findViewById(R.id.state_spinner);
		// Positions 1, 3 and 0 give away, unavailable and available with status "Available", as
		// the three waits check.
		spinner.setSelection(1);
		waitFor(() -> bert.getRoster().getPresence(ANNA).getMode() == Presence.Mode.away);
		spinner.setSelection(3);
		waitFor(() -> !bert.getRoster().getPresence(ANNA).isAvailable());
		spinner.setSelection(0);
		waitFor(() -> "Available".equals(bert.getRoster().getPresence(ANNA).getStatus()));
	}

	@Test
	public void aSecondRosterKeepsRefreshingWhenTheFirstCloses() throws Exception {
		MasterView second = Robolectric.buildActivity(MasterView.class).setup().get();
		// With the first roster gone, a presence passed to the second MasterView must still add a
		// row to the second roster.
		mv.getLocalActivityManager().destroyActivity("roster", true);
		rv = (RosterView) second.getLocalActivityManager().getActivity("roster");
		Presence p = new Presence(Presence.Type.available);
		p.setFrom("x3@xmpp.example/home");
		second.presentHandler(p);
		waitFor(() -> row("x3@xmpp.example") >= 0);
		second.getLocalActivityManager().destroyActivity("roster", true);
	}

	RoboMenuItem menuItem(int id, String jid) {
		final int position = row(jid);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The menu info carries the list position, as a long press on that row would.
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	@Test
	public void contactMenuSetsAliasAndRemoves() throws Exception {
		rv.onContextItemSelected(menuItem(R.id.buddy_alias, BERT));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(dialog).getView()).setText("Bertie");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Bertie".equals(XMPPClient.connection.getRoster().getEntry(BERT).getName()));
		assertEquals("Bertie", text(rowView(BERT), R.id.toptext));

		rv.onContextItemSelected(menuItem(R.id.buddy_remove, ANNA));
		// The user's own entry cannot be removed, only a toast is shown.
		assertEquals(rv.getString(R.string.cannot_remove_me_from_roster), toast());

		rv.onContextItemSelected(menuItem(R.id.buddy_remove, BERT));
		waitFor(() -> XMPPClient.connection.getRoster().getEntry(BERT) == null);
	}

	@Test
	public void tapContactSendListsTheTextAndTapMessageChangesRecipient() throws Exception {
		rv.getListView().performItemClick(null, row(BERT), 0);
		assertEquals(1, mv.getTabHost().getCurrentTab());
		View page = messages().getWindow().getDecorView();
		assertEquals("Bert", text(page, R.id.jidText));
		PacketCollector inbox = bert.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		int count = MasterView.messages.size();
		// Clicked while the text is still empty, which sends nothing; the null result after 500 ms
		// below proves it.
		page.findViewById(R.id.send).performClick();
		MessageView.sendText.setText("hello :-)");
		page.findViewById(R.id.send).performClick();
		assertEquals("hello :-)", ((Message) inbox.nextResult(5000)).getBody());
		// the list the adapter reads changes only on the UI thread
		assertEquals(messages().getListView().getCount(), MasterView.messages.size());
		assertNull(inbox.nextResult(500));
		waitFor(() -> MasterView.messages.size() == count + 1);
		View row = lastRow(null);
		assertEquals("Me", text(row, R.id.toplefttext));
		assertEquals(" >> Bert", text(row, R.id.topcentertext));
		Spanned body = (Spanned) ((TextView) row.findViewById(R.id.bottomtext)).getText();
		// "hello " is 6 characters long, so the ImageSpan for the smiley ":-)" starts at index 6.
		assertEquals(6, body.getSpanStart(body.getSpans(0, body.length(), ImageSpan.class)[0]));

		messages().getListView().performItemClick(null, MasterView.messages.size() - 1, 0);
		// Tapping one's own message makes anna's bare JID the recipient.
		assertEquals(ANNA, MasterView.toJID);
	}

	@Test
	public void incomingChatIsListedWithSoundHighlightAndNotificationWhenNotInFront() throws Exception {
		receive(bert, "hi anna");
		assertTrue(shadowOf(MasterView.soundPool).wasResourcePlayed(R.raw.message));
		TextView tab = (TextView) mv.getTabHost().getTabWidget().getChildAt(1).findViewById(android.R.id.title);
		// Waits, because the tab title takes the main colour only once the UI thread handles the
		// message.
		waitFor(() -> tab.getCurrentTextColor() == mv.getResources().getColor(R.color.app_main_color));
		View row = lastRow(null);
		assertEquals("Bert", text(row, R.id.toplefttext));
		assertEquals(MasterView.rosterhash.get(BERT).getColor(), ((TextView) row.findViewById(R.id.toplefttext)).getCurrentTextColor());

		NotificationManager nm = mv.getSystemService(NotificationManager.class);
		// Vibrate and flash are switched on before pausing, so the notification must carry a
		// vibrate pattern and the lights flag.
		MasterView.prefs.edit().putBoolean("cb_vibrate", true).putBoolean("cb_flash", true).commit();
		// Paused, MasterView is no longer in front, which is when the incoming message must raise
		// a notification.
		controller.pause();
		receive(bert, "are you there?");
		waitFor(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(BERT, shadowOf(n).getContentTitle());
		assertEquals("are you there?", shadowOf(n).getContentText());
		assertTrue(n.vibrate != null && (n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		controller.resume();
		// Resuming removes the notification.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void messageFromAStrangerKeepsTheRecipient() throws Exception {
		receive(bert, "hi");
		View bertRow = lastRow(null);
		XMPPConnection ivan = peer("ivan");
		receive(ivan, "who are you?");
		ivan.disconnect();
		// a row recycled from bert's message keeps no name
		assertEquals("", text(lastRow(bertRow), R.id.toplefttext));
		MasterView.toJID = BERT;
		messages().getListView().performItemClick(null, MasterView.messages.size() - 1, 0);
		// Ivan is not on the roster, so tapping his message leaves bert as the recipient.
		assertEquals(BERT, MasterView.toJID);
	}
}
