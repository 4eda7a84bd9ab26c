/*
 * Converts message Markdown to HTML or plain text with one GitHub-style parser that turns bare
 * URLs into links. For HTML, the parsed tree is rendered directly. For text, a visitor first
 * rewrites the tree in place. Emphasis and inline code are replaced by their children. Links
 * become their text plus the URL in parentheses. Code blocks become paragraphs. The Markdown
 * formatter then writes out what remains.
 */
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
 * Converts Markdown text to HTML or to plain text.
 */
public class Markdown {

    /**
     * The parser, HTML renderer and formatter share these options. F_TRIM_LEADING_EOL drops a
     * leading line break from the formatter's output.
     */
    private static final DataSet options = new MutableDataSet()
                    .setFrom(ParserEmulationProfile.GITHUB)
                    .set(Parser.EXTENSIONS, Collections.singletonList(AutolinkExtension.create()))
                    .set(Formatter.FORMAT_FLAGS, LineAppendable.F_TRIM_LEADING_EOL)
                    .toImmutable();
    private static final Parser parser = Parser.builder(options).build();
    private static final HtmlRenderer htmlRenderer = HtmlRenderer.builder(options).build();
    private static final Formatter textFormatter = Formatter.builder(options).build();
    /**
     * Handlers are chosen by node class. Nodes of other classes stay as they are, and their
     * children are still visited.
     */
    private static final NodeVisitor textVisitor = new NodeVisitor(
                    new VisitHandler<>(StrongEmphasis.class, Markdown::replaceNodeWithChildren),
                    new VisitHandler<>(Emphasis.class, Markdown::replaceNodeWithChildren),
                    new VisitHandler<>(Code.class, Markdown::replaceNodeWithChildren),
                    new VisitHandler<>(Link.class, Markdown::replaceLinkWithTextAndUrl),
                    new VisitHandler<>(FencedCodeBlock.class, Markdown::replaceBlockWithParagraph),
                    new VisitHandler<>(IndentedCodeBlock.class,
                                    Markdown::replaceBlockWithParagraphText));


    public static String toHtml(String markdown) {
        return htmlRenderer.render(parser.parse(markdown)).trim();
    }

    public static String toText(String markdown) {
        // Each call parses a fresh tree because the visitor changes it in place.
        Node document = parser.parse(markdown);
        textVisitor.visit(document);
        return textFormatter.render(document).trim();
    }


    private static void replaceNodeWithChildren(Node node) {
        // Children are rewritten first, so nested markup such as emphasis inside strong emphasis
        // is flattened before the children move up.
        textVisitor.visitChildren(node);
        // Moves the first child and all its later siblings after this node, then drops the empty
        // wrapper. For example, "**a _b_**" ends up as the text "a b".
        node.insertChainAfter(node.getFirstChild());
        node.unlink();
    }

    private static void replaceLinkWithTextAndUrl(Link node) {
        // A URL with this action prefix keeps only the link text. Any other link becomes, for
        // example, "[docs](x.html)" to "docs (x.html)".
        if (node.getUrl().startsWith("diffblue-action:")) {
            node.insertAfter(new Text(node.getText()));
        } else {
            node.insertAfter(new Text(SegmentedSequence.create(node.getText(),
                            BasedSequence.of(" ("), node.getUrl(), BasedSequence.of(")"))));
        }
        node.unlink();
    }

    /**
     * Fenced code keeps its child nodes as paragraph content; an empty block becomes an empty
     * paragraph.
     */
    private static void replaceBlockWithParagraph(Block node) {
        Paragraph paragraph = new Paragraph();
        if (node.getFirstChild() != null) {
            // appendChain moves the first child and all its later siblings into the paragraph,
            // which empties the block before it is unlinked.
            paragraph.appendChain(node.getFirstChild());
        }
        node.insertAfter(paragraph);
        node.unlink();
    }

    private static void replaceBlockWithParagraphText(Block node) {
        Paragraph paragraph = new Paragraph();
        // Indented code becomes one Text node built from the block's content characters, not from
        // its child nodes.
        paragraph.appendChild(new Text(node.getContentChars()));
        node.insertAfter(paragraph);
        node.unlink();
    }
}
