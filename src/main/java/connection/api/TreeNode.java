/*
 * A tree node exposing a code string and its child nodes.
 */
package connection.api;

public interface TreeNode {
    String getCode();

    TreeNode[] getChildren();
}
