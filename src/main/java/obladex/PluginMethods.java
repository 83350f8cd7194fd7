/*
 * Routes application hooks to plugins. registerMethods uses reflection to find which of a fixed
 * set of hook methods a plugin declares, and stores the plugin in the field named "m_" plus the
 * hook name. A single-hook field keeps the first plugin found, and later ones are reported and
 * ignored, while the compiler-extension hook collects every declaring plugin in a list. The public
 * hook methods forward to the stored plugin and return null or false when none was registered.
 */
package obladex;

import com.obladex.gcode.GCodeCompilerExtension;
import com.obladex.plugin.Plugin;
import com.obladex.toolpathrenderer.ToolRenderer;
import com.obladex.toolpathrenderer.ToolpathRenderer;
import com.obladex.uwk.Variable;
import com.obladex.uwk.widgets.CardLayout;
import com.obladex.uwk.widgets.Layout;

import obladex.plugins.PluginManager;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

public class PluginMethods {

	/**
	 * Each Plugin field holds the plugin that answers the hook of the same name, or null;
	 * registerMethod finds it by this exact name.
	 */
	private Plugin		m_onCreateToolpathRenderer;
	private Plugin		m_onCreateToolRenderer;
	private Plugin		m_onCreateViewButtons;
	private Plugin		m_onAddViewButtons;
	private Plugin		m_onUpdateSpindle;
	private Plugin		m_onUpdateCoolant;

	private Plugin		m_onCreateMachView;
	private Plugin		m_onCreateCoordinatesView;
	private Plugin		m_onCreateWorkOffsetsView;
	private Plugin		m_onCreateAxisSetupView;
	private Plugin		m_onCreateToolSetupView;
	private Plugin		m_onCreateMachSetupView;
	
	private Plugin		m_onCreateFixedPanelsView;
	
	private Plugin		m_onCreateToolpathPanel;
	private Plugin		m_onCreateGCodePanel;
	private Plugin		m_onCreateDROPanel;
	private Plugin		m_onCreateJogPanel;
	private Plugin		m_onCreateUserFuncPanel;
	private Plugin		m_onCreateSpindlePanel;
	private Plugin		m_onCreateFeedPanel;
	private Plugin		m_onCreateMachControlsPanel;
	private Plugin		m_onCreateMachControlButtons;
	
	private Plugin		m_onAction;
	private Plugin		m_onPressed;
	private Plugin		m_onReleased;
	
	
	private LinkedList<Plugin>	m_onCreateGCodeCompilerExtension = new LinkedList<>();
	
	
	public PluginMethods() {
	}

    public ToolpathRenderer onCreateToolpathRenderer()
    {
        // Null when no plugin declares this hook; the other Layout and renderer hooks below follow
        // the same pattern.
        if(m_onCreateToolpathRenderer != null)
            return m_onCreateToolpathRenderer.onCreateToolpathRenderer();
        else
            return null;
    }

    public ToolRenderer onCreateToolRenderer()
    {
        if(m_onCreateToolRenderer != null)
            return m_onCreateToolRenderer.onCreateToolRenderer();
        else
            return null;
    }

    public Layout onCreateViewButtons(Variable cardName, CardLayout topCardLayout)
    {
        if(m_onCreateViewButtons != null)
            return m_onCreateViewButtons.onCreateViewButtons(cardName, topCardLayout);
        else
            return null;
    }

    public void onAddViewButtons(Layout buttonLayout, Variable cardName, CardLayout topCardLayout)
    {
        if(m_onAddViewButtons != null)
            m_onAddViewButtons.onAddViewButtons(buttonLayout, cardName, topCardLayout);
    }

    public boolean onUpdateSpindle(boolean on, boolean cw, int freq)
    {
        // False when no plugin handles spindle updates; onUpdateCoolant below does the same.
        if(m_onUpdateSpindle != null)
            return m_onUpdateSpindle.onUpdateSpindle(on, cw, freq);
        else
            return false;
    }

    public boolean onUpdateCoolant(boolean mist, boolean flood)
    {
        if(m_onUpdateCoolant != null)
            return m_onUpdateCoolant.onUpdateCoolant(mist, flood);
        else
            return false;
    }

    public void registerMethod(Plugin plugin, String mname, Class<?>... cls)
    {
        try {
            // A hook name with no matching field throws NoSuchFieldException, which the outer
            // catch prints.
            Field   _field = getClass().getDeclaredField("m_" + mname);
            _field.setAccessible(true);
            try {
                // getDeclaredMethod looks only at the plugin's own class, so a hook inherited from
                // a superclass isn't registered; parameter types must match exactly, e.g. int
                // rather than Integer for onUpdateSpindle.
                plugin.getClass().getDeclaredMethod(mname, cls);
                // Plugin-typed fields take one implementer; any other field type is treated as the
                // list of implementers.
                boolean	_reportedPlugin = _field.getType() == Plugin.class;
                System.out.println("...plugin declares method '" + mname + "'");
                if(_reportedPlugin) {
                	// The first registration wins, and a second plugin declaring the same hook is
                	// only reported.
                	if(_field.get(this) != null) {
                        System.err.println("...WARNING: multiple plugins implement '" + mname + "'");
                        System.err.println("...... first implementation was in '" + _field.get(this).getClass().getCanonicalName() + "'");
                        System.err.println("...... now found implementation in '" + plugin.getClass().getCanonicalName() + "', ignored!");
                	} else {
	                    _field.set(this, plugin);
                	}
	    		} else {
	    			LinkedList<Plugin>	_field_list = (LinkedList<Plugin>)_field.get(this);
                	_field_list.add(plugin);
	    		}
            } catch (NoSuchMethodException noMethodEx) {
            	// the plugin does not implement this method
            }
        }
        catch (Exception e) {
			// The failure is printed, and registerMethods goes on with the next hook.
			e.printStackTrace();
		}
    }

    public Layout onCreateMachView() {
        if(m_onCreateMachView != null)
            return m_onCreateMachView.onCreateMachView();
        else
            return null;
    }

    public Layout onCreateCoordinatesView() {
        if(m_onCreateCoordinatesView != null)
            return m_onCreateCoordinatesView.onCreateCoordinatesView();
        else
            return null;
    }

    public Layout onCreateWorkOffsetsView() {
        if(m_onCreateWorkOffsetsView != null)
            return m_onCreateWorkOffsetsView.onCreateWorkOffsetsView();
        else
            return null;
    }

    public Layout onCreateAxisSetupView() {
        if(m_onCreateAxisSetupView != null)
            return m_onCreateAxisSetupView.onCreateAxisSetupView();
        else
            return null;
    }

    public Layout onCreateToolSetupView() {
        if(m_onCreateToolSetupView != null)
            return m_onCreateToolSetupView.onCreateToolSetupView();
        else
            return null;
    }

    public Layout onCreateMachSetupView() {
        if(m_onCreateMachSetupView != null)
            return m_onCreateMachSetupView.onCreateMachSetupView();
        else
            return null;
    }

    public Layout onCreateFixedPanelsView() {
        if(m_onCreateFixedPanelsView != null)
            return m_onCreateFixedPanelsView.onCreateFixedPanelsView();
        else
            return null;
    }

    public Layout onCreateToolpathPanel() {
        if(m_onCreateToolpathPanel != null)
            return m_onCreateToolpathPanel.onCreateToolpathPanel();
        else
            return null;
    }

    public Layout onCreateGCodePanel() {
        if(m_onCreateGCodePanel != null)
            return m_onCreateGCodePanel.onCreateGCodePanel();
        else
            return null;
    }

    public Layout onCreateDROPanel() {
        if(m_onCreateDROPanel != null)
            return m_onCreateDROPanel.onCreateDROPanel();
        else
            return null;
    }

    public Layout onCreateJogPanel() {
        if(m_onCreateJogPanel != null)
            return m_onCreateJogPanel.onCreateJogPanel();
        else
            return null;
    }

    public Layout onCreateUserFuncPanel() {
        if(m_onCreateUserFuncPanel != null)
            return m_onCreateUserFuncPanel.onCreateUserFuncPanel();
        else
            return null;
    }

    public Layout onCreateSpindlePanel() {
        if(m_onCreateSpindlePanel != null)
            return m_onCreateSpindlePanel.onCreateSpindlePanel();
        else
            return null;
    }

    public Layout onCreateFeedPanel() {
        if(m_onCreateFeedPanel != null)
            return m_onCreateFeedPanel.onCreateFeedPanel();
        else
            return null;
    }

    public Layout onCreateMachControlsPanel() {
        if(m_onCreateMachControlsPanel != null)
            return m_onCreateMachControlsPanel.onCreateMachControlsPanel();
        else
            return null;
    }

    public Layout onCreateMachControlButtons() {
        if(m_onCreateMachControlButtons != null)
            return m_onCreateMachControlButtons.onCreateMachControlButtons();
        else
            return null;
    }

    public List<GCodeCompilerExtension> getCompilerExtension() {
        List<GCodeCompilerExtension>	_ret = new LinkedList<>();
        // Calls each registered plugin in order, so the result is an empty list when none was
        // registered.
        for(Plugin _p : m_onCreateGCodeCompilerExtension)
            _ret.add(_p.onCreateGCodeCompilerExtension());
        return _ret;
    }

	/**
	 * Each name must match both a field here and a method the plugin declares; the classes after
	 * it are that method's parameter types.
	 */
	public void registerMethods(Plugin plugin) {
		System.out.println("registerMethods for plugin: " + PluginManager.getPluginName(plugin));
        registerMethod(plugin, "onCreateViewButtons", Variable.class, CardLayout.class);
        registerMethod(plugin, "onAddViewButtons", Layout.class, Variable.class, CardLayout.class);
        registerMethod(plugin, "onCreateToolpathRenderer");
        registerMethod(plugin, "onCreateToolRenderer");
        registerMethod(plugin, "onUpdateSpindle", boolean.class, boolean.class, int.class);
        registerMethod(plugin, "onUpdateCoolant", boolean.class, boolean.class);
        registerMethod(plugin, "onCreateMachView");
        registerMethod(plugin, "onCreateCoordinatesView");
        registerMethod(plugin, "onCreateWorkOffsetsView");
        registerMethod(plugin, "onCreateAxisSetupView");
        registerMethod(plugin, "onCreateToolSetupView");
        registerMethod(plugin, "onCreateMachSetupView");
        registerMethod(plugin, "onCreateFixedPanelsView");
        registerMethod(plugin, "onCreateToolpathPanel");
        registerMethod(plugin, "onCreateGCodePanel");
        registerMethod(plugin, "onCreateDROPanel");
        registerMethod(plugin, "onCreateJogPanel");
        registerMethod(plugin, "onCreateUserFuncPanel");
        registerMethod(plugin, "onCreateSpindlePanel");
        registerMethod(plugin, "onCreateFeedPanel");
        registerMethod(plugin, "onCreateMachControlsPanel");
        registerMethod(plugin, "onCreateMachControlButtons");
        registerMethod(plugin, "onCreateGCodeCompilerExtension");
        registerMethod(plugin, "onAction");
        registerMethod(plugin, "onPressed");
        registerMethod(plugin, "onReleased");
	}

}
