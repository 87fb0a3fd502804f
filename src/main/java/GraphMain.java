import java.awt.FlowLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.SingleGraph;

/**
 * The nodes are labeled by consecutive positive integers, starting at 1. If there is an edge between two nodes,
 * then the sum of their labels is a perfect square.
 * <p>
 * Requires finding Hamiltonian Path in graph with labels starting at 1 and greater than 1. If Hamiltonian Path
 * exists, it is graphed. If a different number of nodes than a node labeled "n" is graphed, and the new number of
 * nodes matches a previously made graph, the stored path from before is displayed. If a Hamiltonian Path does not
 * exist, the GUI button that graphs this path is disabled.
 * <p>
 * I used <a href="http://graphstream-project.org/">GraphStream</a> for the graph GUI library.
 *
 */
public class GraphMain
{
    private static Graph graph = new SingleGraph("Graph");
    private static int nextLabel = 1;
    private static JButton drawLine;
    private static JFrame window = new JFrame("Controls");
    private static Map<Integer, Stack<Node>> pathMap = new HashMap<>();

    public static void main(String[] args)
    {
        // Tells GraphStream to make the graph look a little better.
        graph.addAttribute("ui.quality");
        graph.addAttribute("ui.antialias");

        graph.display();

        // Style sheet that tells GraphStream how edges and nodes look.
        graph.addAttribute("ui.stylesheet", "edge.highlight {" +
                "     fill-color: rgb(200,39,65);\n" +
                "   size: 3px;" +
                "}" +
                "node.marked {" +
                "   fill-color: red;" +
                "}" +
                "node {" +
                "   text-size: 24px;" +
                "   size: 12px;" +
                "}" +
                "edge {" +
                "   size: 2px;" +
                "   fill-color: darkblue;" +
                "}");

        // Create UI
        createUI();
    }

    private static void addNode(int n)
    {
        // Add node to graph, make label "n" label for node.
        Node newNode = graph.addNode(Integer.toString(n));
        newNode.addAttribute("ui.label", newNode.getId());

        // Check sum of n with node n' if they form a perfect square. If so, there is an edge between them
        for(Node other: graph)
            if(!other.equals(newNode))
            {
                int sum = Integer.parseInt(newNode.getId()) + Integer.parseInt(other.getId());
                // Each pair is tested only when its higher label is added, so no edge is added
                // twice. For example, adding 6 connects it to 3 (sum 9).
                if(perfectSquare(sum))
                    graph.addEdge(newNode.getId() + " " + other.getId(), newNode.getId(), other.getId());
            }

        // Updates the path
        findPath();
    }

    private static Stack<Node> findPath()
    {
        // Get node count
        int n = graph.getNodeCount();

        // Removes any attribute that is being used for GraphStream.
        for (Node node : graph)
            node.removeAttribute("ui.class");
        for (Edge e : graph.getEdgeSet())
            e.removeAttribute("ui.class");

        // If the path for this node count was already computed, return the stored path.
        if (pathMap.containsKey(n))
        {
            // Swaps the stored nodes for the graph's current ones, since a removed node that is
            // added again is a new object.
            pathMap.get(n).replaceAll(node -> graph.getNode(node.getId()));

            // Updates "Draw Path" button
            drawLine.setEnabled(!pathMap.get(n).isEmpty());

            return pathMap.get(n);
        }

        // Backtracking starts here
        pathMap.put(n, new Stack<>());
        Stack<Node> path = pathMap.get(n);

        // Backtracking algorithm. Use DFS to determine if there is a Hamiltonian Path.

        // Tries each node as the initial node.
        for (Node start : graph)
        {
            // Make sure there's no traversal markers in the graph.
            for (Node node : graph)
                node.removeAttribute("visited");

            // Add "currently working" node to stack.
            path.push(start);
            start.setAttribute("visited", "true");

            // Breaks if the backtrack algorithm found a path.
            if(backtrack(start, path))
                break;

            // A failed backtrack pops everything it pushed, so only the start node is left; clearing
            // it keeps an empty stack meaning "no path".
            path.clear();
        }

        // Updates "Draw Path" button
        drawLine.setEnabled(!path.isEmpty());

        return path;
    }

    private static void drawPath()
    {
        // Retrieves path from map using graph size
        Collection<Node> path = pathMap.get(graph.getNodeCount());

        if(!path.isEmpty())
        {
            Iterator<Node> it = path.iterator();
            // An array is used so the lambda can move both ends forward while the variable stays
            // effectively final.
            Node[] nodes = new Node[2];
            nodes[0] = it.next();
            nodes[0].addAttribute("ui.class", "marked");
            // With a single node, nodes[1] stays null, and the first tick only stops the timer.
            if(it.hasNext())
                nodes[1] = it.next();

            // Spreads the drawing of the whole path over about 5 seconds.
            new Timer(5000/path.size(), e ->
            {
                if(nodes[1] != null)
                {
                    nodes[1].addAttribute("ui.class", "marked");
                    // Consecutive stack entries always share an edge, because backtrack only
                    // pushes edge opposites and findPath swaps stored nodes for the current ones.
                    nodes[0].getEdgeBetween(nodes[1]).addAttribute("ui.class", "highlight");
                }

                if(!it.hasNext())
                {
                    // Stops the timer when there are no more edges to connect.
                    ((Timer)e.getSource()).stop();
                    JOptionPane.showMessageDialog(window, "Path: " + path);
                }
                else
                {
                    // Move on to the next edge
                    nodes[0] = nodes[1];
                    nodes[1] = it.next();
                }
            }).start();
        }
    }

    // DFS algorithm used to see if there is a Hamiltonian Path in the mathematical graph.
    private static boolean backtrack(Node current, Stack<Node> path)
    {
        // If Hamiltonian Path found, stop recursion.
        if(path.size() == nextLabel-1)
            return true;

        // Try each option to extend path from current node.
        for(Edge edge: current.getEachEdge())
        {
            Node neighbor = edge.getOpposite(current);
            // When the attribute is absent, parseBoolean gets null and returns false, so unmarked
            // nodes count as unvisited.
            if(!Boolean.parseBoolean(neighbor.getAttribute("visited")))
            {
                // Push node onto stack
                neighbor.setAttribute("visited", "true");
                path.push(neighbor);

                if(backtrack(neighbor, path))
                    return true;

                // Pop node from stack.
                path.pop();
                neighbor.removeAttribute("visited");
            }
        }

        return false;
    }

    private static void removeNode(int n)
    {
        graph.removeNode(""+n);
        findPath();
    }

    // It's in the name. Checks if "i" is a perfect square or not.
    private static boolean perfectSquare(int i)
    {
        double sqrt = Math.sqrt(i);
        // Math.round returns a long, which is compared with the double root. For example, 9 gives
        // 3 == 3.0, but 8 gives 3 against 2.83.
        return Math.round(sqrt) == sqrt;
    }

    private static void createUI()
    {
        // Creates the control window.
        JLabel howMany = new JLabel("    0 nodes");
        JButton newNode = new JButton("Add Node");
        JButton removeNode = new JButton("Remove Node");
        drawLine = new JButton("Draw Path");
        // No path exists at 0 nodes.
        drawLine.setEnabled(false);

        newNode.addActionListener(e ->
        {
            // The post-increment passes the old value as the new label, but nextLabel is already
            // one higher when addNode and backtrack run.
            addNode(nextLabel++);
            howMany.setText((nextLabel-1) + " nodes");
        });

        removeNode.addActionListener(e ->
        {
            // This keeps labels at 1 or above, so there is never an attempt to remove node 0.
            if(nextLabel > 1)
            {
                removeNode(--nextLabel);
                howMany.setText((nextLabel-1) + " nodes");
            }
        });

        drawLine.addActionListener(e -> drawPath());

        window.add(howMany);
        window.add(newNode);
        window.add(removeNode);
        window.add(drawLine);

        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.setLayout(new FlowLayout());
        window.pack();
        window.setVisible(true);
    }
}
