/*
 * Starts the program once, finds the Controls frame, its count label and its three buttons, then
 * drives them to check the label, whether Draw Path is enabled, the graph's edges and marks, and
 * the path dialog's text. The static fields graph and pathMap are read by reflection so the tests
 * can inspect them directly. Tests run in name order, job1 to job4, and job1 expects the fresh
 * start of 0 nodes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, through GraphMain.main and the buttons of the "Controls" window. All tests share the
 * program's static state; each brings the node count where it needs it with the buttons.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GraphMainTest
{
    /**
     * Found by its title in start and shared by every test.
     */
    private static Frame controls;
    private static JLabel count;
    private static JButton addNode, removeNode, drawPath;

    @BeforeClass
    public static void start() throws Exception
    {
        GraphMain.main(new String[0]);
        for (Frame frame : Frame.getFrames())
            if ("Controls".equals(frame.getTitle()))
                controls = frame;
        assertNotNull("no Controls window", controls);
        // With no text given, this is the first JLabel found in depth-first order.
        count = (JLabel) find(controls, JLabel.class, null);
        addNode = (JButton) find(controls, JButton.class, "Add Node");
        removeNode = (JButton) find(controls, JButton.class, "Remove Node");
        drawPath = (JButton) find(controls, JButton.class, "Draw Path");
    }

    @Test
    public void job1Start() throws Exception
    {
        assertTrue(controls.isShowing());
        assertEquals("0 nodes", count.getText().trim());
        assertNotNull(addNode);
        assertNotNull(removeNode);
        assertFalse("Draw Path is enabled with no path", drawPath.isEnabled());
        // Removing at 0 nodes must leave the count at 0, never below it.
        click(removeNode);
        assertEquals("0 nodes", count.getText().trim());
    }

    @Test
    public void job2AddNode() throws Exception
    {
        setCount(14);
        assertFalse(drawPath.isEnabled());
        click(addNode);
        assertEquals("15 nodes", count.getText().trim());
        assertTrue(drawPath.isEnabled());
        // Each pair is joined exactly when its labels sum to a square: 6-3 and 15-10 are, 2-3 is not.
        for (Node a : graph())
            for (Node b : graph())
                assertEquals(a + "-" + b, a != b && square(label(a) + label(b)), a.hasEdgeBetween(b));
    }

    @Test
    public void job3RemoveNode() throws Exception
    {
        setCount(15);
        Object stored = pathMap().get(15);
        // Drawing first puts marks on the graph, so the checks after removal show that removing a
        // node clears ui.class on every node and edge.
        drawPathMessage();
        click(removeNode);
        assertEquals("14 nodes", count.getText().trim());
        assertFalse(drawPath.isEnabled());
        for (Node node : graph())
            assertNull(node.getAttribute("ui.class"));
        for (Edge edge : graph().getEdgeSet())
            assertNull(edge.getAttribute("ui.class"));
        click(addNode);
        assertEquals("15 nodes", count.getText().trim());
        assertTrue(drawPath.isEnabled());
        assertSame(stored, pathMap().get(15));
    }

    @Test
    public void job4DrawPath() throws Exception
    {
        setCount(15);
        assertValidPath(drawPathMessage(), 15);
        for (Node node : graph())
            assertEquals("marked", node.getAttribute("ui.class"));

        // Removing and re-adding a node, then drawing again, checks that the path is still valid
        // after the graph is rebuilt.
        click(removeNode);
        click(addNode);
        assertValidPath(drawPathMessage(), 15);
    }

    private static void assertValidPath(String message, int n)
    {
        assertTrue(message, message.startsWith("Path: [") && message.endsWith("]"));
        // 7 is the length of "Path: [". For example, "Path: [8, 1, 15]" gives the labels 8, 1 and
        // 15.
        String[] labels = message.substring(7, message.length() - 1).split(", ");
        assertEquals(message, n, labels.length);
        // Sized n+1 so labels 1..n index it directly. A repeated label fails the check below, and
        // a label above n throws, which also fails the test.
        boolean[] seen = new boolean[n + 1];
        for (int i = 0; i < n; i++)
        {
            int label = Integer.parseInt(labels[i]);
            assertFalse(message, seen[label]);
            seen[label] = true;
            if (i > 0)
                assertTrue(message, square(label + Integer.parseInt(labels[i - 1])));
        }
    }

    /** Clicks Draw Path, waits for the dialog, reads its message and closes it. */
    private static String drawPathMessage() throws Exception
    {
        click(drawPath);
        // Polls the open windows every 100 ms for up to 30 s until a showing JDialog appears.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end)
        {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                {
                    JOptionPane pane = (JOptionPane) find(w, JOptionPane.class, null);
                    String message = String.valueOf(pane.getMessage());
                    // Disposing on the event thread and waiting for it closes the dialog before
                    // returning, so a later poll cannot find it again.
                    SwingUtilities.invokeAndWait(w::dispose);
                    return message;
                }
            Thread.sleep(100);
        }
        throw new AssertionError("no Path dialog");
    }

    private static void setCount(int n) throws Exception
    {
        // Clicks one button at a time and re-reads the label after each click, so it stops at
        // exactly n in either direction.
        while (nodes() < n)
            click(addNode);
        while (nodes() > n)
            click(removeNode);
    }

    private static int nodes()
    {
        // Takes the number before the first space, so "15 nodes" gives 15.
        return Integer.parseInt(count.getText().trim().split(" ")[0]);
    }

    private static boolean square(int sum)
    {
        // Rounding makes an inexact sqrt still find the right root: 15 gives 3.87, rounded to 4,
        // and 16 is not 15, so false; 9 gives 3 and 3*3 is 9, so true.
        int root = (int) Math.round(Math.sqrt(sum));
        return root * root == sum;
    }

    private static int label(Node node)
    {
        // Node ids are their decimal labels.
        return Integer.parseInt(node.getId());
    }

    private static void click(JButton button) throws Exception
    {
        // invokeAndWait returns only after the click's listeners have run on the event thread, so
        // the label read next already shows the change.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static Component find(Container parent, Class<?> type, String text)
    {
        for (Component c : parent.getComponents())
        {
            // Depth-first search that returns the first match. Text is compared only in calls
            // whose type is JButton.
            if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText())))
                return c;
            if (c instanceof Container)
            {
                Component found = find((Container) c, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static Graph graph() throws Exception
    {
        return (Graph) field("graph");
    }

    private static Map<?, ?> pathMap() throws Exception
    {
        return (Map<?, ?>) field("pathMap");
    }

    private static Object field(String name) throws Exception
    {
        Field field = GraphMain.class.getDeclaredField(name);
        // field.get(null) works only on static fields; setAccessible lets the test read them
        // whatever their access modifier.
        field.setAccessible(true);
        return field.get(null);
    }
}
