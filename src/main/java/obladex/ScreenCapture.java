/*
 * Records nested variable values as a tree and flattens it into path-labelled entries. push opens
 * a node for a variable and links it as the child of the current node's last value. addValue
 * appends to the current node, and pop returns to the node that was current before the matching
 * push. formFlatList walks the tree depth-first from the first pushed node.
 */
package obladex;

import com.obladex.uwk.Variable;

import java.util.LinkedList;

public class ScreenCapture {
	private Node m_RootNode;
	private Node m_CurrentNode;
	private LinkedList<Node> m_Stack = new LinkedList<>();
	
	/**
	 * If the current node has no values yet, getLast throws NoSuchElementException. The first push
	 * stacks null, so its matching pop leaves no current node.
	 */
	public void push(Variable forVariable) {
		Node nn = new Node(forVariable);
		if (m_CurrentNode != null) {
			m_CurrentNode.m_Values.getLast().m_ChildNode = nn;
		}
		m_Stack.addLast(m_CurrentNode);
		m_CurrentNode = nn;
		if (m_RootNode == null) {
			m_RootNode = m_CurrentNode;
		}
	}
	public void pop() {
		m_CurrentNode = m_Stack.removeLast();
	}
	public void addValue(Object o) {
		m_CurrentNode.m_Values.add(new Value(o));
	}

	void formFlatList(LinkedList<VariableValue> flatList) {
		m_RootNode.formFlatList(flatList,"");
	}

	static class VariableValue {
		Variable m_Variable;
		Object m_Value;
		String m_Path;

		VariableValue(Variable v, Object value,String path) {
			m_Variable = v;
			m_Value = value;
			m_Path = path;
		}
	}
	
	static class Value {
		Object m_Value;
		Node m_ChildNode;
		Value(Object o) {
			m_Value = o;
		}
	}

	static class Node {
		Variable m_Variable;
		LinkedList<Value> m_Values = new LinkedList<>();
		Node(Variable forVariable) {
			m_Variable = forVariable;
		}
		/**
		 * Each value's path is the parent path plus the value text, with "-" before child values;
		 * root value a with child value b yields "a" and "a-b".
		 */
		void formFlatList(LinkedList<VariableValue> flatList,String indent) {
			for(Value v:m_Values) {
				String current = indent+v.m_Value;
				flatList.add(new VariableValue(m_Variable,v.m_Value,current));
				if (v.m_ChildNode != null) {
					v.m_ChildNode.formFlatList(flatList,current+"-");
				}
			}
		}
	}
}
