/*
 * Scores repository search results against an installed app to pick a likely source repo. It
 * returns a RepoMatch whose status is 2 for a strong match and 1 for a weaker one. lookupOverride
 * uses no search: it checks the caller's overrides map, then a built-in package-to-source table
 * that is parsed on first use into UpdateUtils.preferredSourceMap. pickBestMatch scores a
 * ready-made SearchResult list, while searchMatch builds its own queries from the package keywords
 * and the stripped label and calls UpdateUtils.searchRepos. Both scorers share the text helpers
 * and the tutorial/course filter, sort with RANK_COMPARATOR and take the first entry as best.
 */
package app.update2;

import android.util.Log;

import net.jalvovia.exchange.RepoMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Scores search results against an installed app's label and package-name keywords. Status 2
 * is a high-confidence match and 1 a medium one, as the log shows; the name goes in
 * RepoMatch.name.
 */
public abstract class AppNameMatcher {

	/**
	 * Matches a version-like number such as 2.1 or 10.4.3 anywhere in the title and snippet, which
	 * is worth 5 points in pickBestMatch.
	 */
	public static final Pattern VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?");

	/**
	 * Each word is removed by plain substring replacement, not as a whole word, so "Pro" also cuts
	 * into longer words. Order matters: "最新版" is replaced before the bare "版". Example: "微信 最新版"
	 * becomes "微信".
	 */
	public static final String[] SUFFIX_WORDS =
			{"官方", "最新版", "HD", "Pro", "专业版", "助手", "极速版", "手机版", "TV版", "Lite", "for Android", "安卓版", "安卓", "版"};
	/**
	 * Matched as whole words against the url and title, and any hit drops the result from both
	 * scorers.
	 */
	public static final String[] TUTORIAL_WORDS =
			{"tutorial", "demo", "example", "sample", "course", "study", "learn", "fork"};
	/**
	 * Matched as plain substrings, because containsWord finds no word edges between CJK
	 * characters.
	 */
	public static final String[] COURSE_WORDS =
			{"课程", "教程", "示例", "学习", "练习", "仿写", "克隆", "源码解析"};
	/**
	 * Checked as whole words against the text before the first '/' of a repo name.
	 */
	public static final String[] MIRROR_HOSTS =
			{"mirror", "mirrors", "proxy", "apk", "apkmirror", "modded", "old", "backup", "fork", "free", "download", "raw"};
	/**
	 * Package segments equal to any of these, ignoring case, are left out by keywordsOf.
	 */
	public static final String[] DOMAIN_WORDS =
			{"com", "org", "net", "io", "me", "app", "tv", "android", "mobile", "client", "www", "cn", "co"};

	/**
	 * Both scorers treat the first element after sorting with this comparator as the best
	 * candidate.
	 */
	public static final androidx.constraintlayout.core.utils.ItemComparator RANK_COMPARATOR = new androidx.constraintlayout.core.utils.ItemComparator(6);

	/**
	 * A null label yields "". Each suffix becomes a space, then runs of whitespace collapse to one
	 * space and the ends are trimmed.
	 */
	public static String stripSuffixes(String label){
		String cleaned = label == null ? "" : label.trim();
		for(String word : SUFFIX_WORDS){
			cleaned = cleaned.replace(word, " ");
		}
		return cleaned.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Case-insensitive whole-word search. A hit counts only when the characters on both sides are
	 * not ASCII letters or digits, or are the edges of the text. Example: "pro" is found in
	 * "my-pro app" but not in "project". A null or blank word returns false.
	 */
	public static boolean containsWord(String haystack, String word){
		if(haystack == null || word == null){
			return false;
		}
		word = word.trim().toLowerCase();
		if(word.length() == 0){
			return false;
		}
		String text = haystack.toLowerCase();
		int index = 0;
		// After a rejected hit the search moves on by one character, so overlapping later hits are
		// still tried.
		while((index = text.indexOf(word, index)) >= 0){
			boolean leftEdge = index == 0 || !isAlphaNum(text.charAt(index - 1));
			int end = index + word.length();
			boolean rightEdge = end >= text.length() || !isAlphaNum(text.charAt(end));
			if(leftEdge && rightEdge){
				return true;
			}
			index++;
		}
		return false;
	}

	/**
	 * Returns the text after the last '.', or the whole name if there is no dot: "com.foo.bar"
	 * gives "bar". Null gives "".
	 */
	public static String lastSegment(String name){
		if(name == null){
			return "";
		}
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot+1) : name;
	}

	/**
	 * Gives full points for evidence of 4 or more chars, 60% for 3 chars and 35% for fewer,
	 * rounded. Example: 44 points with a 2-char label gives round(15.4) = 15, and with 3 chars
	 * round(26.4) = 26.
	 */
	public static int scaleByLength(int points, String evidence){
		int length = evidence.length();
		if(length >= 4){
			return points;
		}
		if(length == 3){
			return Math.round(points * 0.6f);
		}
		return Math.round(points * 0.35f);
	}

	/**
	 * Checks ASCII only, so CJK characters act as word edges in containsWord.
	 */
	public static boolean isAlphaNum(char ch){
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
	}

	/**
	 * A null URL, or one without '/', yields an empty host and counts as a mirror, so such a repo
	 * can never be rated high.
	 */
	public static boolean isMirrorHost(String url){
		String path = "";
		if(url != null){
			// Only the text before the first '/' is tested. "someone/app" is not a mirror, but
			// "old-builds/app" is, because "old" stands as a whole word before '-'.
			int slash = url.indexOf('/');
			if(slash >= 0){
				path = url.substring(0, slash);
			}
		}
		path = path.toLowerCase();
		if(path.length() == 0){
			return true;
		}
		for(String word : MIRROR_HOSTS){
			if(containsWord(path, word)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits on '.', drops segments under 2 chars and domain words, and joins the rest with
	 * spaces. If nothing is left it falls back to lastSegment. Example: "com.example.notes" gives
	 * "example notes", and "com.app" gives "app" through the fallback.
	 */
	public static String keywordsOf(String packageName){
		if(packageName == null){
			return "";
		}
		String[] parts = packageName.split("\\.");
		StringBuilder output = new StringBuilder();
		for(String part : parts){
			if(part.length() < 2){
				continue;
			}
			boolean domainPart = false;
			for(String word : DOMAIN_WORDS){
				if(part.equalsIgnoreCase(word)){
					domainPart = true;
				}
			}
			if(!domainPart){
				if(output.length() > 0){
					output.append(' ');
				}
				output.append(part);
			}
		}
		return output.length() > 0 ? output.toString() : lastSegment(packageName);
	}

	/**
	 * results must be non-null. Null info or an empty list returns a RepoMatch with nothing set.
	 * Null entries, blank url and tutorial/course hits are skipped.
	 */
	public static RepoMatch pickBestMatch(InstalledAppInfo info, ArrayList<SearchResult> results){
		RepoMatch result = new RepoMatch();
		if(info == null || results.isEmpty()){
			try{
				Log.i("AppMatch", "「" + (info == null ? "?" : info.label)
						+ "」没进打分：原始结果 " + results.size() + " 条");
			}catch(Throwable ignored){}
			return result;
		}
		// Lowercased once here. Every later comparison goes through containsWord, which also
		// lowercases.
		String appLabel = stripSuffixes(info.label).toLowerCase();
		String keywords = keywordsOf(info.packageName).toLowerCase();
		ArrayList<RepoCandidate> candidates = result.candidates;
		for(SearchResult entry : results){
			if(entry == null || entry.url.length() == 0){
				continue;
			}
			// The tutorial/course filter runs on the url and title together.
			String meta = entry.url + " " + entry.title;
			if(meta == null){
				continue;
			}
			meta = meta.toLowerCase();
			boolean skip = false;
			for(String word : TUTORIAL_WORDS){
				if(containsWord(meta, word)){
					skip = true;
				}
			}
			for(String word : COURSE_WORDS){
				if(meta.contains(word)){
					skip = true;
				}
			}
			if(skip){
				continue;
			}
			// Only the last path segment of the url is scored as the repo name: "owner/notes-app"
			// gives "notes-app".
			String urlPath = entry.url.trim();
			int slash = urlPath.lastIndexOf('/');
			if(slash >= 0){
				urlPath = urlPath.substring(slash+1);
			}
			// urlPath is not lowercased; containsWord lowercases both sides anyway.
			String titleLower = entry.title == null ? "" : entry.title.toLowerCase();
			String descLower = entry.snippet == null ? "" : entry.snippet.toLowerCase();
			String allText = titleLower + " " + descLower;

			// points sums the weights. evidence counts only the three strong signals: label in
			// repo name, label in title and keyword in repo name. The snippet and version bonuses
			// add points but no evidence.
			int points = 0;
			int evidence = 0;
			String topKeyword = "";
			String restKeyword = "";

			// An app name needs at least 2 chars to count. A hit in the repo name outweighs one
			// in the title (44 vs 30), both scaled by length.
			if(appLabel.length() >= 2 && containsWord(urlPath, appLabel)){
				points += scaleByLength(44, appLabel);
				evidence++;
			}
			if(appLabel.length() >= 2 && containsWord(titleLower, appLabel)){
				points += scaleByLength(30, appLabel);
				evidence++;
			}
			// Picks the longest keyword of ≥4 chars that differs from appLabel. One equal to it
			// is only a fallback and is rejected below, so one word never scores twice.
			if(keywords != null){
				for(String keyword : keywords.split("\\s+")){
					if(keyword == null || keyword.length() < 4){
						continue;
					}
					if(keyword.equals(appLabel)){
						if(keyword.length() > topKeyword.length()){
							topKeyword = keyword;
						}
					}else{
						if(keyword.length() > restKeyword.length()){
							restKeyword = keyword;
						}
					}
				}
				if(restKeyword.length() <= 0){
					restKeyword = topKeyword;
				}
			}
			// A keyword hit in the repo name adds a flat 30 with no length scaling.
			if(restKeyword.length() >= 4 && !restKeyword.equals(appLabel) && containsWord(urlPath, restKeyword)){
				points += 30;
				evidence++;
			}
			if(appLabel.length() >= 2 && containsWord(descLower, appLabel)){
				points += 8;
			}
			if(VERSION_PATTERN.matcher(allText).find()){
				points += 5;
			}
			// The cap keeps points within the low 8 bits of packed.
			if(points > 100){
				points = 100;
			}

			// 低 8 位是分数，高位是证据条数
			int packed = evidence == 0 ? 0 : (evidence << 8) | points;
			// Zero evidence forces score 0, so only entries with an evidence hit become
			// candidates. Example: evidence 2, points 74 → packed 0x24A.
			points = packed & 0xff;
			if(points > 0){
				RepoCandidate candidate = new RepoCandidate();
				candidate.repo = entry.url;
				candidate.score = points;
				// Evidence is read back from the bits above the score. It is at most 3, so it
				// fits.
				candidate.evidence = (packed >>> 8) & 0xff;
				titleLower.length();
				candidates.add(candidate);
			}
		}
		if(candidates.isEmpty()){
			return result;
		}
		Collections.sort(candidates, RANK_COMPARATOR);
		RepoCandidate best = candidates.get(0);
		boolean onlyOne = candidates.size() < 2;
		// With one candidate, gap is set to 15, exactly the threshold, so the lead test passes.
		// Example: top scores of 80 and 70 give a gap of 10, so the result drops to status 1.
		int gap = onlyOne ? 15 : (best.score - candidates.get(1).score);
		// High needs score ≥70, ≥2 evidence hits, a lead ≥15 and a non-mirror repo. Otherwise
		// status 1 with the same name.
		boolean highlight = best.score >= 70 && best.evidence >= 2
				&& (onlyOne || (candidates.size() >= 2 && gap >= 15))
				&& !isMirrorHost(best.repo);
		// The log call is wrapped so that a failure there never stops the result from being
		// returned.
		try{
			Log.i("AppMatch", "「" + info.label + "」候选=" + candidates.size()
					+ " 头名=" + best.repo + " 分=" + best.score + "(要" + 70 + ")"
					+ " 证据=" + best.evidence + "(要" + 2 + ")"
					+ " 差距=" + gap + "(要" + 15 + ")"
					+ " 镜像=" + isMirrorHost(best.repo)
					+ " → " + (highlight ? "HIGH" : "MEDIUM"));
		}catch(Throwable ignored){}
		if(highlight){
			result.status = 2;
			result.name = best.repo;
		}else{
			result.status = 1;
			result.name = best.repo;
		}
		return result;
	}

	/**
	 * Checks the caller's overrides first, then the built-in table, and a hit in either gives
	 * status 2. Null info, a null package name or no hit returns an empty RepoMatch. overrides
	 * must be non-null once packageName is set.
	 */
	public static RepoMatch lookupOverride(InstalledAppInfo info, LinkedHashMap<String,String> overrides){
		RepoMatch result = new RepoMatch();
		if(info == null || info.packageName == null){
			return result;
		}
		String custom = overrides.get(info.packageName);
		if(custom != null && custom.length() > 0){
			result.status = 2;
			result.name = custom;
			return result;
		}
		String packageName = info.packageName;
		// 内置的 "包名=来源" 表，第一次用到时才解析成映射
		if(UpdateUtils.preferredSourceMap == null){
			LinkedHashMap<String,String> sources = new LinkedHashMap<>();
			String[] entries = UpdateUtils.preferredSources;
			// Reads the first 54 entries, so preferredSources must hold at least that many. An
			// entry with no '=' or with '=' first is skipped, and text after the first '=' is the
			// source.
			for(int i = 0; i < 54; i++){
				String entry = entries[i];
				int eq = entry.indexOf('=');
				if(eq > 0){
					sources.put(entry.substring(0, eq), entry.substring(eq+1));
				}
			}
			UpdateUtils.preferredSourceMap = sources;
		}
		String guess = UpdateUtils.preferredSourceMap.get(packageName);
		if(guess != null && guess.length() > 0){
			result.status = 2;
			result.name = guess;
		}
		return result;
	}

	/**
	 * Queries run in order: keywords, stripped app name, then both. The set drops duplicates
	 * and keeps order. Strings of one char or less are not queried.
	 */
	public static RepoMatch searchMatch(InstalledAppInfo info){
		RepoMatch result = new RepoMatch();
		if(info == null){
			return result;
		}
		Set<String> queries = new LinkedHashSet<>();
		String words = keywordsOf(info.packageName);
		if(words.length() > 1){
			queries.add(words);
		}
		String appLabel = stripSuffixes(info.label);
		if(appLabel.length() > 1){
			queries.add(appLabel);
		}
		if(appLabel.length() > 1 && words.length() > 1){
			queries.add(appLabel + " " + words);
		}
		ArrayList<RepoCandidate> candidates = result.candidates;
		for(String query : new ArrayList<>(queries)){
			ArrayList<RepoSearchHit> hits;
			try{
				hits = UpdateUtils.searchRepos(query);
			}catch(UpdateException error){
				// A retryable UpdateException stops all further queries, while any other one skips
				// only this query.
				if(error.retryable){
					break;
				}
				continue;
			}
			for(RepoSearchHit hit : hits){
				if(hit == null || hit.title == null){
					continue;
				}
				// Applies the same tutorial/course filter as pickBestMatch, here on the title plus
				// the url.
				String meta = (hit.title + " " + (hit.url == null ? "" : hit.url)).toLowerCase();
				boolean skip = false;
				for(String word : TUTORIAL_WORDS){
					if(containsWord(meta, word)){
						skip = true;
					}
				}
				for(String word : COURSE_WORDS){
					if(meta.contains(word)){
						skip = true;
					}
				}
				if(skip){
					continue;
				}
				String title = hit.title.toLowerCase();
				String url = hit.url == null ? "" : hit.url.toLowerCase();
				String nameLower = stripSuffixes(info.label).toLowerCase();
				String pkg = info.packageName == null ? "" : info.packageName.toLowerCase();
				String[] labelParts = keywordsOf(info.packageName).toLowerCase().split(" ");
				int points = 0;
				// Each keyword of 2 or more chars adds 30 if found in the title, else 12 if found
				// in the url, plus 20 if found in lastSegment(title). Example: keyword "notes" and
				// title "notes-app" give 30 + 20 = 50.
				for(String part : labelParts){
					if(part.length() >= 2){
						if(title.contains(part)){
							points += 30;
						}else if(url.contains(part)){
							points += 12;
						}
						if(lastSegment(title).contains(part)){
							points += 20;
						}
					}
				}
				if(nameLower.length() > 1){
					if(title.contains(nameLower)){
						points += 25;
					}else if(url.contains(nameLower)){
						points += 10;
					}
					if(nameLower.contains(lastSegment(title))){
						points += 15;
					}
				}
				if(pkg.length() > 0 && pkg.contains(lastSegment(title))){
					points += 10;
				}
				// More stars add 15, 8 or 3 at the 1000, 100 and 10 thresholds.
				if(hit.stars >= 1000){
					points += 15;
				}else if(hit.stars >= 100){
					points += 8;
				}else if(hit.stars >= 10){
					points += 3;
				}
				// Scores are capped at 100, and hits that score zero are dropped.
				points = Math.min(points, 100);
				if(points <= 0){
					continue;
				}
				RepoCandidate candidate = new RepoCandidate();
				candidate.repo = hit.title;
				candidate.score = points;
				candidates.add(candidate);
			}
			// Stops after the first query that yields any candidate, so later queries are not run.
			if(!candidates.isEmpty()){
				break;
			}
		}
		if(candidates.isEmpty()){
			return result;
		}
		Collections.sort(candidates, RANK_COMPARATOR);
		RepoCandidate best = candidates.get(0);
		// A best score of 60 or more gives status 2 with the top hit's title as name. Below that
		// the status is 1 and name is left unset.
		if(best.score >= 60){
			result.status = 2;
			result.name = best.repo;
		}else{
			result.status = 1;
		}
		return result;
	}
}
