/**
 * Cuts a whole run of tool positions into the stock height map in one launch (VirtualStock.queueCut).
 *
 * Built with -Dstock_origin_x/y/z, -Dstock_size_x/y and -Dtool_size, run over a tool_size x tool_size
 * range: work item (x,y) owns tool cell (x,y) and walks through all poscount positions.
 *
 * Stock origin convention: the origin is the place of the stock's corner cell in the caller's
 * coordinates (cells), i.e. its lowest X, lowest Y and its bottom. A position (px,py,pz) is in stock
 * coordinates (px-stock_origin_x, py-stock_origin_y, pz-stock_origin_z), and a stock height counts from
 * the stock bottom. VirtualMillTest's origin (-tool,-tool,-100) with height 100 so gives a block from Z-100
 * up to Z0 with one tool size of margin around its 1600 x 600 path; MachSimulator's default origin
 * (0, 0, stock height) puts the corner at X0 Y0 and the bottom one stock height above Z0, so a program
 * whose Z0 is the top of the stock gives oz = -sz on its "%!SIMU STOCK" line.
 *
 * A position is the tool axis: the tool map is centred on it (tool cell tool_size/2). The tool map holds
 * the height of the tool surface above its tip, MAX_TOOL_VALUE outside the tool, so the cell under tool
 * cell (x,y) is lowered to tool + z. Cells outside the stock are skipped (the limit check). Footprints of
 * different positions overlap, so the lowering is an atomic_min.
 */

kernel void multimill(global const int* tool, global int* stock, global const int* pos, int poscount)
{
	int x=get_global_id(0);
	int y=get_global_id(1);
	int t=tool[x + y * tool_size];

	for(int i=0; i<poscount; i++)
	{
		int sx=pos[3 * i + 0] - stock_origin_x - tool_size / 2 + x;
		int sy=pos[3 * i + 1] - stock_origin_y - tool_size / 2 + y;
		if(sx<0 || sx>=stock_size_x || sy<0 || sy>=stock_size_y)
			continue;
		atomic_min(&stock[sx + sy * stock_size_x], t + pos[3 * i + 2] - stock_origin_z);
	}
}
