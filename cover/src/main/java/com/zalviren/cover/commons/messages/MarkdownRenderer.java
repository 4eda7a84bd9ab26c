package com.zalviren.cover.commons.messages;

import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.Emphasis;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.IndentedCodeBlock;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.Paragraph;
import com.vladsch.flexmark.ast.StrongEmphasis;
import com.vladsch.flexmark.ast.Text;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.formatter.Formatter;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.parser.ParserEmulationProfile;
import com.vladsch.flexmark.util.ast.Block;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.ast.NodeVisitor;
import com.vladsch.flexmark.util.ast.VisitHandler;
import com.vladsch.flexmark.util.data.DataSet;
import com.vladsch.flexmark.util.data.MutableDataSet;
import com.vladsch.flexmark.util.sequence.BasedSequence;
import com.vladsch.flexmark.util.sequence.LineAppendable;
import com.vladsch.flexmark.util.sequence.SegmentedSequence;

import java.util.Collections;

/**
 * Conversion functions for Markdown ⇄ HTML ⇄ Plain-Text, partially emulating GitHub flavoured Markdown.
 */
public final class MarkdownRenderer {
    // GitHub emulation profile with autolink support
    private static final DataSet OPTIONS = new MutableDataSet()
            .setFrom(ParserEmulationProfile.GITHUB)
            .set(Parser.EXTENSIONS, Collections.singletonList(AutolinkExtension.create()))
            .set(Formatter.FORMAT_FLAGS, LineAppendable.F_TRIM_LEADING_EOL)
            .toImmutable();

    /**
     * Parser, renderer and formatter share one option set, so parsing and output agree on the
     * GitHub profile and autolinks.
     */
    private static final Parser PARSER = Parser.builder(OPTIONS).build();
    private static final HtmlRenderer HTML_RENDERER = HtmlRenderer.builder(OPTIONS).build();
    private static final Formatter MARKDOWN_FORMATTER = Formatter.builder(OPTIONS).build();

    /**
     * Used only by formatMarkdown to reduce Markdown to plain text. Emphasis and inline code are
     * unwrapped, links are spelled out, and code blocks become paragraphs.
     */
    private static final NodeVisitor LINK_VISITOR = new NodeVisitor(
            // Replace every strong emphasis node with its contents
            new VisitHandler<>(StrongEmphasis.class, MarkdownRenderer::unwrapNode),
            // Replace every emphasis node with its contents
            new VisitHandler<>(Emphasis.class, MarkdownRenderer::unwrapNode),
            // Replace every inline code node with its contents
            new VisitHandler<>(Code.class, MarkdownRenderer::unwrapNode),
            // Add the href of the link to the contents itself
            new VisitHandler<>(Link.class, MarkdownRenderer::rewriteLink),
            // Convert code blocks to paragraphs
            new VisitHandler<>(FencedCodeBlock.class, MarkdownRenderer::blockToParagraph),
            new VisitHandler<>(IndentedCodeBlock.class, MarkdownRenderer::indentedBlockToParagraph));

    public static String toHtml(final String markdown) {
        // Trimmed so callers get no leading or trailing newlines from the renderer.
        return HTML_RENDERER.render(PARSER.parse(markdown)).trim();
    }

    public static String formatMarkdown(final String markdown) {
        final Document parsedDocument = PARSER.parse(markdown);
        // Rewrites the parsed tree in place; it must run before rendering for the plain-text
        // changes to show.
        LINK_VISITOR.visit(parsedDocument);
        return MARKDOWN_FORMATTER.render(parsedDocument).trim();
    }

    private static void unwrapNode(Node node) {
        // Moves the children after the node and then removes the node, so the text stays where it
        // was without its markup. The children are visited first, so nested markup is rewritten too.
        LINK_VISITOR.visitChildren(node);
        node.insertChainAfter(node.getFirstChild());
        node.unlink();
    }

    private static void rewriteLink(Link link) {
        // Action links keep only their text. Other links become "text (url)", e.g. [docs](u)
        // becomes "docs (u)".
        if (link.getUrl().startsWith("diffblue-action:")) {
            link.insertAfter(new Text(link.getText()));
        } else {
            link.insertAfter(new Text(SegmentedSequence.create(
                    link.getText(),
                    BasedSequence.of(" ("),
                    link.getUrl(),
                    BasedSequence.of(")"))));
        }
        link.unlink();
    }

    private static void blockToParagraph(Block block) {
        final Paragraph paragraph = new Paragraph();
        // An empty code block becomes an empty paragraph.
        if (block.getFirstChild() != null) {
            paragraph.appendChain(block.getFirstChild());
        }
        block.insertAfter(paragraph);
        block.unlink();
    }

    private static void indentedBlockToParagraph(Block block) {
        final Paragraph paragraph = new Paragraph();
        // Copies the raw content characters as a single text node instead of moving the children.
        paragraph.appendChild(new Text(block.getContentChars()));
        block.insertAfter(paragraph);
        block.unlink();
    }
}
