/*
 * Pairs a vendor and product id, each cut to 16 bits, and treats two specs as equal when both ids
 * match.
 */
package obladex;

final class PendantSpec {
	short	m_VendorId;
	short	m_ProductId;
	
	PendantSpec(int vendorId, int productId) {
		m_VendorId = (short)vendorId;
		m_ProductId = (short)productId;
	}
	

    @Override
    public boolean equals(Object o)
    {
    	if(o == null)
    		return false;
    	if(!(o instanceof PendantSpec))
    		return false;
    	
    	PendantSpec		_spec = (PendantSpec)o;
    	return m_VendorId == _spec.m_VendorId && m_ProductId == _spec.m_ProductId;
    }
}
