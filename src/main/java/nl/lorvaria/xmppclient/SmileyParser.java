/*
 * Turns the smiley texts inside a message into inline images. The constructor, reached only
 * through init, reads the two string arrays, maps each text to a drawable id and joins the quoted
 * texts into one alternation pattern; addSmileySpans then scans a message with that pattern and
 * covers each match with an ImageSpan. Until init has run, getInstance returns null.
 */
package nl.lorvaria.xmppclient;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows each smiley text of a message (default_smiley_texts) as the drawable named at the same
 * place in default_smiley_names.
 */
public class SmileyParser {

	private static SmileyParser instance;
	private final Context context;
	private final HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>();
	private final Pattern pattern;

	public static void init(Context context) {
		instance = new SmileyParser(context);
	}

	public static SmileyParser getInstance() {
		return instance;
	}

	private SmileyParser(Context context) {
		this.context = context;
		Resources res = context.getResources();
		String[] texts = res.getStringArray(R.array.default_smiley_texts);
		String[] names = res.getStringArray(R.array.default_smiley_names);
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < texts.length; i++) {
			smileyToRes.put(texts[i], res.getIdentifier(names[i], "drawable", context.getPackageName()));
			// Pattern.quote keeps characters such as ')' literal, so texts ":)" and ";)" give the
			// pattern \Q:)\E|\Q;)\E.
			regex.append(i == 0 ? "" : "|").append(Pattern.quote(texts[i]));
		}
		pattern = Pattern.compile(regex.toString());
	}

	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			// The matched text is always a key of smileyToRes, because the pattern is built from
			// exactly those texts.
			int resId = smileyToRes.get(matcher.group());
			builder.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
