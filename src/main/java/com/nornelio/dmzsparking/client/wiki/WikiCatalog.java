/*
 * Reads a Gson-parsed wiki document and checks it entirely in the constructor, then exposes its
 * lists, lookup by id and a filtered, ranked search. Each article's folded search text is built
 * once while loading and kept by id. Search keeps articles containing every query word, then
 * orders them by how closely the whole query matches the title or a keyword. One normalize routine
 * folds indexed text, queries and ranking alike, so accents and case never block a match.
 */
package com.nornelio.dmzsparking.client.wiki;

import com.google.gson.Gson;

import java.io.Reader;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The wiki catalog, validated at load so a broken article cannot reach a player.
 * An article must belong to a known category and link only to articles that exist, and
 * every asked question must lead to an article.
 */
public final class WikiCatalog {

	public record Section(String heading, String text) {
	}

	public record Article(String id, String category, String title, String summary, List<String> keywords, List<Section> sections, List<String> related, List<String> sources, String icon, String status, String kind) {
		/** The text searched against, folded once when the article is read. */
		public String searchable() {
			// The category name is part of the text, so typing a category finds its articles.
			StringBuilder text = new StringBuilder(title).append(' ').append(summary).append(' ').append(category);
			keywords.forEach(keyword -> text.append(' ').append(keyword));
			sections.forEach(section -> text.append(' ').append(section.heading()).append(' ').append(section.text()));
			return normalize(text.toString());
		}
	}

	public record Category(String name, String chip, String blurb, String icon) {
	}

	public record Asked(String id, String label) {
	}

	private record Document(int format, List<Category> categories, List<Asked> asked, List<Article> articles) {
	}

	private final List<Article> articles;
	private final List<Category> categories;
	private final List<Asked> asked;
	/**
	 * Insertion order follows the catalog; the map also detects duplicate ids and resolves links
	 * and questions.
	 */
	private final Map<String, Article> byId = new LinkedHashMap<>();
	/**
	 * Every accepted article gets an entry, so search can look up its text without a null check.
	 */
	private final Map<String, String> searchText = new HashMap<>();

	public WikiCatalog(Reader source) {
		Document document = new Gson().fromJson(source, Document.class);
		// Only format 1 is accepted; a missing or empty article list is rejected too.
		if (document == null || document.format() != 1 || document.articles() == null || document.articles().isEmpty()) {
			throw new IllegalArgumentException("Unsupported or empty wiki");
		}
		this.articles = List.copyOf(document.articles());
		this.categories = document.categories() == null ? List.of() : List.copyOf(document.categories());
		this.asked = document.asked() == null ? List.of() : List.copyOf(document.asked());
		Set<String> categoryNames = new HashSet<>();
		for (Category category : categories) {
			// Set.add returns false for a repeated name, so two categories sharing a name fail;
			// icon may be null.
			if (category.name() == null || category.chip() == null || category.blurb() == null || !categoryNames.add(category.name())) {
				throw new IllegalArgumentException("Invalid wiki category");
			}
		}
		for (Article article : articles) {
			// Ids allow only lowercase ASCII letters, digits, underscore and hyphen, so "Ki-Blast"
			// fails; keywords and related may be empty but not null, while sections and sources
			// need at least one entry.
			if (article.id() == null || !article.id().matches("[a-z0-9_-]+") || article.title() == null || article.title().isBlank()
					|| article.category() == null
					|| article.summary() == null || article.keywords() == null || article.sections() == null
					|| article.sections().isEmpty() || article.related() == null
					|| article.sources() == null || article.sources().isEmpty()) {
				throw new IllegalArgumentException("Invalid wiki article");
			}
			for (Section section : article.sections()) {
				if (section.heading() == null || section.text() == null || section.text().isBlank()) {
					throw new IllegalArgumentException("Empty wiki section: " + article.id());
				}
			}
			if (!categoryNames.contains(article.category())) {
				throw new IllegalArgumentException("Wiki article outside every category: " + article.id());
			}
			if (byId.put(article.id(), article) != null) {
				throw new IllegalArgumentException("Duplicate wiki article: " + article.id());
			}
			// Runs only after the checks above, so searchable never meets null keywords or
			// sections.
			searchText.put(article.id(), article.searchable());
		}
		// A second pass, because a link may point to an article listed later.
		for (Article article : articles) {
			for (String relatedId : article.related()) {
				if (!byId.containsKey(relatedId)) {
					throw new IllegalArgumentException("Broken wiki link: " + relatedId);
				}
			}
		}
		for (Asked question : asked) {
			if (question.label() == null || !byId.containsKey(question.id())) {
				throw new IllegalArgumentException("Broken wiki question: " + question.id());
			}
		}
	}

	public List<Article> articles() {
		return articles;
	}

	public Article get(String id) {
		return byId.get(id);
	}

	public List<Category> categories() {
		return categories;
	}

	public List<Asked> asked() {
		return asked;
	}

	/**
	 * Every status used by an article, in catalog order, without duplicates.
	 */
	public List<String> topics() {
		return articles.stream().map(Article::status).filter(Objects::nonNull).distinct().toList();
	}

	public List<Article> search(String category, String raw) {
		// raw and category must not be null; an empty category means every category.
		String query = normalize(raw).trim();
		// An empty query yields no words, and allMatch over none is true, so every article in the
		// category is returned.
		String[] words = query.isEmpty() ? new String[0] : query.split("\\s+");
		return articles.stream()
				.filter(article -> category.isEmpty() || category.equals(article.category()))
				.filter(article -> Arrays.stream(words).allMatch(word -> searchText.get(article.id()).contains(word)))
				.sorted(Comparator.comparingInt(article -> rank(article, query)))
				.toList();
	}

	/**
	 * Title before keyword before body, so typing the name of a thing shows that thing first.
	 */
	private int rank(Article article, String query) {
		// Ranking compares the whole query, not its single words.
		if (query.isEmpty()) {
			return 0;
		}
		if (normalize(article.title()).equals(query)) {
			return 0;
		}
		if (article.keywords().stream().anyMatch(keyword -> normalize(keyword).equals(query))) {
			return 1;
		}
		// Query "blast" against title "Ki Blast" gives 2; a match found only in the body or
		// keywords' parts gives 3.
		return normalize(article.title()).contains(query) ? 2 : 3;
	}

	/**
	 * Strips diacritics and lowercases, so a search matches with or without accents.
	 */
	public static String normalize(String value) {
		// NFD splits "é" into "e" plus a combining mark, which the regex drops; Locale.ROOT keeps
		// case folding independent of the user's locale.
		return Normalizer.normalize(value, Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
	}
}
