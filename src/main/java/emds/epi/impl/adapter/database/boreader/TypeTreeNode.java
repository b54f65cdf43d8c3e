/*
 * Exposes a BoQuery tree as a Swing TreeNode hierarchy for display. Query nodes list their
 * sub-queries, preceded by one leaf per attribute when expand is true. Attribute nodes are leaves,
 * and a node with a null query shows as "<root>" with no children.
 */
package emds.epi.impl.adapter.database.boreader;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class TypeTreeNode implements TreeNode {
   private TypeTreeNode parent;
   
   private BoQuery query;
   private AttributeDefinition attr;
   
   private Vector<TypeTreeNode> children;
   
   public TypeTreeNode(TypeTreeNode parent, AttributeDefinition attr)  {
      this.parent = parent;
      this.attr = attr;
   }
   
   /**
    * Attribute leaves come before sub-query nodes, and expand is passed down so the whole subtree
    * is expanded or collapsed alike.
    */
   public TypeTreeNode(TypeTreeNode parent, BoQuery query, boolean expand) {
      this.parent = parent;
      this.query = query;
      
      children = new Vector<TypeTreeNode>(4);
      if (query == null) return;
      
      if (expand) {
         List<AttributeDefinition> attrs = query.getAttributes();
         for (AttributeDefinition attr: attrs) {
            children.add(new TypeTreeNode(this, attr));
         }
      }
      List<BoQuery> subQueries = query.getSubQueries();
      for (BoQuery subQuery: subQueries) {
         children.add(new TypeTreeNode(this, subQuery, expand));
      }
   }
   
   @Override
   public String toString() {
      // Label is "name: typename" for an attribute, the element name for a query, otherwise
      // "<root>".
      if (attr != null) return attr.getAttributeName() + ": " + attr.getColumnType().getTypename();
      if (query != null) return query.getElementName();
      return "<root>";
   }
   
   public BoQuery getQuery() { return query; }
   

   
   /*** implements TreeNode ***/
   
   @Override
   public Enumeration<TypeTreeNode> children() {
      return children.elements();
   }

   @Override
   public boolean getAllowsChildren() {
      return false;
   }

   @Override
   public TypeTreeNode getChildAt(int index) {
      return children.get(index);
   }

   @Override
   public int getChildCount() {
      return children.size();
   }

   @Override
   public int getIndex(TreeNode node) {
      return children.indexOf(node);
   }

   @Override
   public TreeNode getParent() {
      return parent;
   }
   
   @Override
   public boolean isLeaf() {
      // Leaf status comes from holding an attribute, not from the child count, so a query with no
      // attributes or sub-queries is still shown as a branch.
      return attr != null;
   }
}
