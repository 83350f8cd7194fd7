/*
 * Variable that forwards reads, writes and validation to the variable getVariable picks from the
 * selectors, and re-picks it on each selector change. A change to any listed variable fires this
 * multiplexer's change event; with no target, reads return null and writes do nothing.
 */
package com.obladex.uwk;

/**
 * Creates a variable that changes value depending on other variables.
 * Useful for instance to create a multiplexed Enum/Index
 */
public abstract class Multiplexer extends Observable implements Variable
{
	private Variable m_Variable = null;

  public Object getValue()
	{
		if(m_Variable == null)
			return null;
		return m_Variable.getValue();
	}

  public void setValue(Object newValue)
  {
		if(m_Variable == null)
			return;
		m_Variable.setValue(newValue);
  }

	public Multiplexer(final Variable selectors, Variable... variables)
	{
		if (variables != null)
			for (Variable v : variables)
				v.addObserver(new VariableObserver()
				{
					final VariableObserver proxy = new VariableObserver()
					{
						public void valueChanged(Variable changedVariable)
						{
							fireChangeEvent();
						}
					};

					public void valueChanged(Variable variable)
					{
						fireChangeEvent();
					}
				});

		selectors.addObserver(new VariableObserver()
		{
			final VariableObserver proxy = new VariableObserver()
			{
				public void valueChanged(Variable changedVariable)
				{
					fireChangeEvent();
				}
			};


			// Also runs inside the constructor because addObserver notifies at once, so
			// getVariable is first called before subclass constructors finish. Adding the proxy
			// likewise fires this multiplexer's change event at once whenever the new target is
			// not null.
			public void valueChanged(Variable ignore)
			{
				if (m_Variable != null)
					m_Variable.removeObserver(proxy);

				m_Variable = getVariable(selectors);

				if (m_Variable != null)
					m_Variable.addObserver(proxy);
			}
		});
	}

  public void validate(Object value)
  {
		if(m_Variable == null)
			return;

    m_Variable.validate(value);
  }

  protected abstract Variable getVariable(Variable selectors);
}
