package nl.lorvaria.xmppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RosterTest {
	static final String ANNA = "anna@xmpp.example";
	static final String BERT = "bert@xmpp.example";
	XMPPConnection bert;
	MasterView mv;
	RosterView rv;

	@Before
	public void bertIsOnlineBeforeAnnaLogsIn() throws Exception {
		bert = AppDriver.peer("bert");
		new VCard().save(bert);
		XMPPConnection anna = AppDriver.peer("anna");
		AppDriver.befriend(anna, bert, "Bert");
		anna.disconnect();
		Presence status = new Presence(Presence.Type.available, "at work", 0, Presence.Mode.available);
		bert.sendPacket(status);
		mv = AppDriver.login("anna");
		rv = (RosterView) mv.getLocalActivityManager().getActivity("roster");
		AppDriver.waitFor(() -> row(BERT) >= 0);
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
		return -1;
	}

	View rowView(String jid) {
		return rv.getListAdapter().getView(row(jid), null, rv.getListView());
	}

	@Test
	public void contactOnlineBeforeLoginIsListedWithAliasColourStatusAndAvatar() throws Exception {
		View row = rowView(BERT);
		assertEquals("Bert", AppDriver.text(row, R.id.toptext));
		assertEquals(mv.getResources().getColor(R.color.jid_green), ((TextView) row.findViewById(R.id.toptext)).getCurrentTextColor());
		assertEquals("at work", AppDriver.text(row, R.id.bottomtext));
		assertEquals(android.R.drawable.presence_online, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		AppDriver.waitFor(() -> row(ANNA) >= 0);
		assertEquals("Me", AppDriver.text(rowView(ANNA), R.id.toptext));

		// a contact with a vCard photo shows it in place of the presence icon
		VCard card = new VCard();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		card.setAvatar(png.toByteArray());
		card.save(bert);
		bert.disconnect();
		bert = AppDriver.peer("bert");
		mv.finish();
		XMPPClient.connection.disconnect();
		mv = AppDriver.login("anna");
		rv = (RosterView) mv.getLocalActivityManager().getActivity("roster");
		AppDriver.waitFor(() -> row(BERT) >= 0);
		assertTrue(((ImageView) rowView(BERT).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void stateSpinnerSendsThatPresence() throws Exception {
		Spinner spinner = (Spinner) rv.findViewById(R.id.state_spinner);
		spinner.setSelection(1);
		AppDriver.waitFor(() -> bert.getRoster().getPresence(ANNA).getMode() == Presence.Mode.away);
		spinner.setSelection(2);
		AppDriver.waitFor(() -> bert.getRoster().getPresence(ANNA).getMode() == Presence.Mode.dnd);
		spinner.setSelection(3);
		AppDriver.waitFor(() -> !bert.getRoster().getPresence(ANNA).isAvailable());
		spinner.setSelection(0);
		AppDriver.waitFor(() -> "Available".equals(bert.getRoster().getPresence(ANNA).getStatus()));
	}

	int icon(String jid) {
		return shadowOf(((ImageView) rowView(jid).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void presenceDecidesIconStatusTextAndOrder() throws Exception {
		Presence xa = new Presence(Presence.Type.available, null, 0, Presence.Mode.xa);
		xa.setFrom("x1@xmpp.example/home");
		Presence dnd = new Presence(Presence.Type.available, "busy", 0, Presence.Mode.dnd);
		dnd.setFrom("x2@xmpp.example/home");
		Presence gone = new Presence(Presence.Type.unavailable, "bye", 0, null);
		gone.setFrom("a0@xmpp.example");
		mv.presentHandler(xa);
		mv.presentHandler(dnd);
		mv.presentHandler(gone);
		AppDriver.waitFor(() -> row("a0@xmpp.example") >= 0);
		assertEquals(android.R.drawable.presence_away, icon("x1@xmpp.example"));
		assertEquals("xa", AppDriver.text(rowView("x1@xmpp.example"), R.id.bottomtext));
		assertEquals(android.R.drawable.presence_busy, icon("x2@xmpp.example"));
		assertEquals("busy", AppDriver.text(rowView("x2@xmpp.example"), R.id.bottomtext));
		assertEquals(android.R.drawable.presence_offline, icon("a0@xmpp.example"));
		assertEquals("", AppDriver.text(rowView("a0@xmpp.example"), R.id.bottomtext));
		assertEquals("None", MasterView.rosterhash.get("a0@xmpp.example").getResource());
		// available ones first, each group by alias
		assertTrue(row("x1@xmpp.example") < row("x2@xmpp.example"));
		assertTrue(row("x2@xmpp.example") < row("a0@xmpp.example"));
	}

	@Test
	public void aSecondRosterKeepsRefreshingWhenTheFirstCloses() throws Exception {
		MasterView second = Robolectric.buildActivity(MasterView.class).setup().get();
		mv.getLocalActivityManager().destroyActivity("roster", true);
		rv = (RosterView) second.getLocalActivityManager().getActivity("roster");
		Presence p = new Presence(Presence.Type.available);
		p.setFrom("x3@xmpp.example/home");
		second.presentHandler(p);
		AppDriver.waitFor(() -> row("x3@xmpp.example") >= 0);
		second.getLocalActivityManager().destroyActivity("roster", true);
	}

	RoboMenuItem menuItem(int id, String jid) {
		final int position = row(jid);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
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
		AppDriver.waitFor(() -> "Bertie".equals(XMPPClient.connection.getRoster().getEntry(BERT).getName()));
		assertEquals("Bertie", AppDriver.text(rowView(BERT), R.id.toptext));

		AppDriver.waitFor(() -> row(ANNA) >= 0);
		rv.onContextItemSelected(menuItem(R.id.buddy_remove, ANNA));
		assertEquals(rv.getString(R.string.cannot_remove_me_from_roster), ShadowToast.getTextOfLatestToast());

		rv.onContextItemSelected(menuItem(R.id.buddy_remove, BERT));
		AppDriver.waitFor(() -> XMPPClient.connection.getRoster().getEntry(BERT) == null);
		// the server then reports bert as unavailable to anna, listed by JID
		AppDriver.waitFor(() -> !MasterView.rosterhash.containsKey(BERT) || !MasterView.rosterhash.get(BERT).isAvailable());
		AppDriver.waitFor(() -> bert.getRoster().getEntry(ANNA) == null
				|| !bert.getRoster().getPresence(ANNA).isAvailable());
	}
}
