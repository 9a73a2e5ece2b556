/*
 * Spreads one payment, or a negative write-off, over allocation records fetched from the server
 * and posts the changed records back. init reads the applet parameters and loads the account,
 * campaign and two classification lookups before the allocations, because add_to_list maps codes
 * to names through them while building seven display rows per record. Each allocation is a
 * fixed-width string in allocs whose column offsets every method shares; Edit, check_fields and
 * do_line_adding rewrite one record and keep the distributed total in allocated. Finished is
 * accepted only when allocated equals the payment, after which do_changes posts through
 * insert_allocation.
 */
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class PostPay extends BApplet
 {
	private static final long serialVersionUID = -936514404554358382L;
	
	private String userid;
	/**
	 * Sent as the pledge key when posting and as the timekey when loading allocations; the
	 * allocation whose first 13 characters, trimmed, equal it is kept first in allocs.
	 */
	private String key;
	/**
	 * Passed as File when posting and as Linkfile when loading allocations.
	 */
	private String fnum;//linkfile
	private String jointkey;
	/**
	 * Resolved against the document base and opened after a successful Finished.
	 */
	private String exit_url;
	/**
	 * Resolved against the document base and opened when Cancel is pressed outside the editor.
	 */
	private String cancel_jump;
	
	/**
	 * Frame names handed to showDocument; when a parameter is absent the frame named main is used
	 * instead.
	 */
	private String Cancel_Target;
	private String Finish_Target;

	public int dleft;
	public int dtop;
	public int dwidth;
	public int dheight;
	/**
	 * Error dialog shared by show_error and removeError; while it shows, the applet is disabled.
	 */
	private PayErr em;

	Frame theParent;
	Toolkit myTk;
	Dimension screenSize;
	/**
	 * Metrics of a 10-point plain Dialog font, used by add_to_list to pad captions and amounts to
	 * pixel widths so the list columns line up.
	 */
	FontMetrics fm = getFontMetrics(new Font("Dialog", Font.PLAIN, 10));
	URL url;
	/**
	 * Display list holding seven rows per allocation, so row r belongs to allocation r/7.
	 */
	List Clist= new List(10,false);

	/**
	 * acct_rest and acct_names are parallel, so the code at index i names the account at index i;
	 * camp_codes/camps, class_codes1/class1 and class_codes2/class2 pair up the same way.
	 */
	public List acct_rest = new List(10,false);//chart of accounts
	public List acct_names = new List(10,false);
	List camp_codes = new List(10,false);//campaigns codes and lookup
	List class_codes1 = new List(10,false);//Level 1 classification codes and lookups
	List class_codes2 = new List(10,false);//level 2 classification codes and lookups
	List allocs = new List(10,false);//list of allocations for a given timekey

	/**
	 * Edit inputs, enabled only between Edit and Update or Cancel; the last three are placed on
	 * screen only outside write-off mode.
	 */
	TextField amount = new TextField(13);
	TextField npv = new TextField(13);
	TextField deduct = new TextField(13);
	TextField asset = new TextField(13);

	List class1 = new List(10,false);
	List class2 = new List(10,false);
	Label lblclass1 = new Label("");
	Label lblclass2 = new Label("");

	List camps = new List(10,false);
	Button Cancel = new Button("Cancel");
	Button Edit = new Button("Edit");
	Button Save = new Button("Finished");
	Button Update = new Button("Update");
	/**
	 * True while an allocation is open for editing; it makes Cancel close the editor instead of
	 * leaving the page.
	 */
	boolean editing = false;

	int edit_line;
    /**
     * Index into allocs of the allocation being edited, taken from the selected Clist row divided
     * by seven.
     */
    int update_line;
	/**
	 * Multiplier applied to the pledge amount when judging overpayment: 2 when the Joint parameter
	 * is positive, otherwise 1.
	 */
	int joint;
	String newline;
	/**
	 * Per-allocation posting flag matching allocs by index: 'N' after loading, 'Y' once do_changes
	 * has posted that record.
	 */
	char[] change = new char[1000];
	boolean[] display = new boolean[1000];
    /**
     * Sum of the pledge fields of all loaded allocations, the first one included.
     */
    double total_amount;
    /**
     * Upper bound for payments, lower bound for write-offs, on the amount of the allocation being
     * edited; set when Edit is pressed.
     */
    double max_amount;
	double alloc_amount;
	double main_amount;//amount of the original allocation

	/**
	 * Values parsed by check_fields and consumed by do_line_adding; the val flags below say which
	 * optional values were entered.
	 */
	Double c_amount;
	Double c_deduct;
	Double c_asset;
	Double c_npv;
	String c_acct_rest;

	Label p_amount = new Label("");
	Label a_amount = new Label("");
	Label purpose = new Label("");
	Label campaign = new Label("");
	Label camp_year = new Label("");
	Label info = new Label("");

    /**
     * Taken from the Amount parameter; a negative value switches the applet into write-off mode.
     */
    double payment_total;
	/**
	 * Running sum of the amounts entered on all allocations, kept in whole-cent steps through
	 * round_num.
	 */
	double allocated;
	boolean deductval;
	boolean npvval;
	boolean assetval;
	boolean writeoff=false;

	public String getAppletInfo() {
		return "Name: PostPay\r\n" +
		       "Author: Acme Works Ltd.\r\n" +
		       "Created with Microsoft Visual J++ Version 1.0";
	}

	public void init() {
		super.init();

	    theParent = getParentFrame(this);
        myTk = Toolkit.getDefaultToolkit ();
        screenSize = myTk.getScreenSize();

		em = new PayErr(theParent,this);
	    em.setResizable(false);

		userid = getParameter("UserID");
		key = getParameter("Key");
		fnum = getParameter("Fnum");
	    jointkey=getParameter("Joint");
	    exit_url=getParameter("Return");
	    cancel_jump=getParameter("Cancel");

		Cancel_Target=getParameter("CancelTarget");
		Finish_Target=getParameter("FinishTarget");

		// Amount and Joint must be present and numeric; a missing or unparsable value throws here
		// and ends init.
		payment_total =Double.valueOf(getParameter("Amount").trim()).doubleValue();

		if (Double.valueOf(getParameter("Joint").trim()).doubleValue()>0)
			joint=2;
		else
			joint=1;

		if (payment_total<0)
			writeoff=true;

		addPosition(Clist,3,167,453,200);

	    // Lookups load before allocations because read_allocs calls add_to_list, which maps codes
	    // to names through these lists.
	    show_message("Getting Account Information");
        read_accounts();
	    show_message("Getting Campaign Information");
        read_campaigns();
		show_message("Getting Classifications");
        read_class1();
        read_class2();
	    show_message("Getting Allocations");
        read_allocs();

		addPosition(p_amount,110,6,100,15);
		String pa=String.valueOf(payment_total).trim();
	    pa=format_field(pa);
		p_amount.setText(format_money(pa));

		allocated=0.0;

		addPosition(a_amount,320,6,100,15);
		pa=String.valueOf(allocated).trim();
		a_amount.setText(format_money(pa));

	    addPosition(purpose,60,30,200,15);
	    addPosition(campaign,60,45,150,15);
	    addPosition(camp_year,305,45,40,15);
	    addPosition(lblclass1,60,60,150,20);
	    addPosition(lblclass2,60,75,150,20);
		addPosition(amount,60,94,80,20);
		// In write-off mode only the amount field is placed; paint leaves out the matching
		// captions.
		if (writeoff==false){
			addPosition(deduct,305,94,80,20);
			addPosition(asset,60,118,80,20);
			addPosition(npv,305,118,80,20);
		}
		addPosition(Edit,457,167,65,20);
		addPosition(Save,457,192,65,20);
		addPosition(Cancel,457,217,65,20);
		addPosition(info,110,400,300,15);

		// Fields stay disabled until Edit; the first list row is selected so Edit has a target
		// straight away.
		enable_fields(false);
		Clist.select(0);
		Clist.requestFocus();
	}

	/**
	 * Draws the fixed captions beside the components placed in init; the coordinates match the
	 * addPosition calls there.
	 */
	public void paint( Graphics g)
	{
		super.paint(g);
		g.drawString("Purpose:",3,41);
		g.drawString("Campaign:",3,56);
		g.drawString("Campaign Year:",220,56);
		g.drawString("Class 1:",3,71);
		g.drawString("Class 2:",3,86);

		g.drawString("Amount:",3,110);
		if (writeoff==false){
			g.drawString("Deductible:",220,110);
			g.drawString("Asset Amt:",3,134);
			g.drawString("NPV Amt:",220,134);
		}
		g.drawString("Balance",107,166);
		g.drawString("Deductible",192,166);
		g.drawString("Asset",312,166);
		g.drawString("NPV",412,166);

		if (writeoff==false)
			g.drawString("Payment Amount:",3,17);
		else
			g.drawString("Write-off Amount:",3,17);
		g.drawString("Distributed:",220,17);
	}

    /**
     * Dispatches on the button label, so changing a button's text changes which branch runs.
     * Always returns true, marking the event handled.
     */
    public boolean action(Event evt, Object what)
	{
        if (evt.target instanceof Button)
		{
            String cmd = (String)what;           	
          	if (cmd.equals("Finished"))
			{
				// Saving requires the whole payment to be distributed; allocated and payment_total
				// are compared directly.
				if (payment_total!=allocated){
					show_error("The full payment amount has not been applied.","Save Payments");
					return true;
				}
				// The applet stays disabled while posting and is re-enabled below only when
				// posting fails.
				setEnabled(false);
            	if (do_changes()) {
					try {
						url= new URL(getDocumentBase(), exit_url);
					} catch (MalformedURLException e) {
						show_error("Bad URL: " + exit_url, "Save Payments");
						return true;
					}
					if (Finish_Target==null) 
	            		getAppletContext().showDocument(url, "main");
					else
				        getAppletContext().showDocument(url, Finish_Target);
	                return true;
				}
				setEnabled(true);
            }
			
			else if (cmd.equals("Update")){
				if (check_fields()==false)
					return true;
			}
			
			else if (cmd.equals("Edit")){
				if (Clist.getSelectedIndex()==-1){
					show_error("An allocation must first be selected.","Edit Payment Amount");
					return true;
				}
				// Any of an allocation's seven rows selects it: rows 7 to 13 map to allocation 1.
				update_line=Clist.getSelectedIndex()/7;

				hide_buttons(true);
				enable_fields(true);

				addPosition(Update,460,94,75,20);
				addPosition(Cancel,460,118,75,20);
				// Loads the record's current values into the edit fields before the limits are
				// computed.
				String s=allocs.getItem(update_line);
				fill_fields(s);

				// The bound in cents is the unallocated remainder plus what this record already
				// holds. Example: payment 100.00 and allocated 30.00, of which this record has
				// 10.00, gives (10000 - 3000 + 1000)/100 = 80.00.
				max_amount=(((double)round_num(payment_total))-round_num(allocated)+
			   round_num(Double.valueOf(s.substring(168,198).trim()).doubleValue()))/100;
				// Pledge amount in dollars, doubled for joint gifts; going over it only raises a
				// warning in check_fields.
				alloc_amount=(round_num(Double.valueOf(s.substring(23,53).trim()).doubleValue())/100.0)*joint;

				amount.requestFocus();
				amount.setSelectionStart(0);
				amount.setSelectionEnd(amount.getText().length());
				editing=true;
            }
			else if (cmd.equals("Cancel")){
				// Inside the editor, Cancel discards the typed values and leaves the record in
				// allocs untouched.
				if (editing){
					remove(Update);
					remove(Cancel);
					enable_fields(false);
					hide_buttons(false);

					Clist.requestFocus();
					editing=false;
				}
				else{
		    	    // Outside the editor, Cancel leaves the page without posting anything.
		    	    try
        		    {
                		url= new URL(getDocumentBase(), cancel_jump);
	            	}
	            	catch (MalformedURLException e)
	            	{
	    	            show_error("Bad URL: " + cancel_jump, "Cancel Payment");
	    	            return true;
    	            }
					if (Cancel_Target==null) 
	            		getAppletContext().showDocument(url, "main");
					else
				        getAppletContext().showDocument(url, Cancel_Target);
				}
			}
        }
        return true;
    }

    /**
     * Posts every allocation that has a nonzero amount and is not yet flagged 'Y'. The first pass
     * counts them in n so that the second pass can end the last posted record with Y and all
     * others with N. It stops at the first failed post and returns false; records already posted
     * keep 'Y', so a retry sends only the rest and recounts n over them.
     */
    public boolean do_changes()
	{
		String temp="";
		int n=0;
		int y=0;

		for(int i=0;i<allocs.getItemCount();i++)
		{
			temp=allocs.getItem(i);
			if (change[i]!='Y' && Double.valueOf(temp.substring(168,198).trim()).doubleValue()!=0)
				n++;
		}

		for(int i=0;i<allocs.getItemCount();i++)
		{
			temp=allocs.getItem(i);
			if (change[i]!='Y' && Double.valueOf(temp.substring(168,198).trim()).doubleValue()!=0)
			{
				y++;
				// Rebuilds the record for posting: the payment amount replaces columns 23-53, the
				// asset amount 53-83 and the deductible 83-113; each slice is 30 characters, so
				// later offsets stay valid.
				temp=temp.substring(0,23)+temp.substring(168,198)+temp.substring(53);
				temp=temp.substring(0,53)+temp.substring(228,258)+temp.substring(83);
				temp=temp.substring(0,83)+temp.substring(198,228)+temp.substring(113);
				// Drops columns 137 to 257, leaving the NPV block directly after the
				// classification codes.
				temp=temp.substring(0,137)+temp.substring(258);
	           	if (y!=n)
	            	temp+="N";
	            else
	            	temp+="Y";
			}
			else
				continue;

			if (insert_allocation(temp)==false)
				return false;
			change[i]='Y';//posted, so not posted again if a later one fails
		}
        return true;
    }

    /**
     * Sends one record as a GET query, choosing the payment or write-off request by mode, and
     * reads the whole reply. Returns false on URL or stream errors or when any reply line starts
     * with Error:, and true when the reply ends without one, so an empty reply counts as success.
     */
    private boolean insert_allocation(String c)
	{
		String temp="";
		String title="";

		if (writeoff==false){
			title="Insert Allocation";
	        // The record goes through go_tilde so that its spaces, & and # do not break the query
	        // string.
	        temp=getCodeBase().toString()+
   		        "../../scripts/mill/millmoon.dll?PayAlloc?PldgKey="+key+
				"&Info="+go_tilde(c)+"&User="+userid+"&File="+fnum;
        	System.out.println(temp);
		}
		else{
			title="Insert Write-off";
	        temp=getCodeBase().toString()+
   		        "../../scripts/mill/millmoon.dll?WOAlloc?Stuff="+go_tilde(c)+
				"&User="+userid+"&File="+fnum;
		}

        try
        {
            url= new URL(temp);
        }
        catch (MalformedURLException e)
        {
            show_error("URL Error: "+e,title);
            return false;
        }
        BufferedReader in;
        try
        {
            in = new BufferedReader(new InputStreamReader(url.openStream()));
        }
        catch (IOException e)
        {
            show_error("Stream error:"+e.toString(),title);
            return false;
        }
		
	    String line;
        
		while (true)
		{
	        try
        	{
            	line = in.readLine();
			}
	        catch (IOException e)
        	{
            	show_error("Result Error: "+e,title);
            	return false;
        	}

			if (line==null)
				break;
			else if (line.startsWith("Error:"))
			{
				show_error(line,title);
				System.out.println(line);
				return false;
			}
        }

        return true;
    }

	/**
	 * Validates the edit fields, stores them in c_amount and the other parsed values and, on
	 * success, commits through do_line_adding and closes the editor. On any failure it shows an
	 * error, focuses the bad field and returns false, leaving the editor open.
	 */
	public boolean check_fields()
	{
		String temp;
		// Optional values count as present unless found blank below; the write-off path clears
		// them.
		npvval=true;
		assetval=true;
		deductval=true;
		String title;
		if (writeoff)
			title="Write-off Allocation";
		else
			title="Edit Allocation";

		temp=amount.getText().trim();
		if (temp.equals("")){
			show_error("An amount must be entered.",title);
			amount.requestFocus();
			return false;
		}
		try{
			c_amount=Double.valueOf(temp);
		}
		catch(NumberFormatException e) 
		{ 
			show_error("Invalid amount field: "+e.toString(),title);			
   			amount.requestFocus();
			return false;
		}
		// Payments must be zero or more; write-offs must be zero or less.
		if (writeoff==false){
			if (c_amount<0){
				show_error("The amount must be greater than 0.",title);
   				amount.requestFocus();
				return false;
			}
		}
		else{
			if (c_amount>0){
				show_error("The amount must be less than or equal to 0.",title);
   				amount.requestFocus();
				return false;
			}
		}
		// A zero amount skips the limit checks. For payments the optional values are forced to 0
		// with their flags still true, so the record stores 0.00 in each; for write-offs they are
		// left blank.
		if (c_amount==0)
		{
			if (writeoff)
		      deductval=assetval=npvval=false;
			else{
		      c_deduct=Double.valueOf("0.0");
		      c_asset=Double.valueOf("0.0");
			  c_npv=Double.valueOf("0.0");
			}
			do_line_adding();
   		   	remove(Cancel);
   		   	remove(Update);
		   	hide_buttons(false);
		   	enable_fields(false);
		   	return true;
   		}

		if (writeoff==false){
			//check valued allocated against amount.
			if (c_amount>max_amount)
			{
				temp = format_money(format_field(String.valueOf(max_amount)));
				show_error("The amount cannot exceed "+temp,title);
   				amount.requestFocus();
				return false;
			}
			if (c_amount>alloc_amount)
				info.setText("Warning: You have overpaid the allocation.");
		}
		else{
			// For write-offs max_amount is negative and acts as a floor: with max_amount -50.00,
			// entering -60.00 gives a positive difference and is refused, while -40.00 is
			// accepted.
			if ((max_amount-c_amount)>0)
			{
				temp = format_money(String.valueOf(max_amount));
				show_error("The amount cannot be less than "+temp,title);
   				amount.requestFocus();
				return false;
			}
		}
		if (writeoff)
			deductval=false;
		else{
			temp=deduct.getText().trim();
			if (temp.equals(""))
				deductval=false;
			else
				try{
					c_deduct=Double.valueOf(temp);
				}
				catch(NumberFormatException e) 
				{ 
					show_error("Invalid deductible amount: "+e.toString(),title);
					deduct.requestFocus();
					return false;
				}
		}
		if (writeoff)
			assetval=false;
		else{
			temp=asset.getText().trim();
			if (temp.equals(""))
				assetval=false;
			else
				try{
					c_asset=Double.valueOf(temp);
				}
				catch(NumberFormatException e) 
				{ 
					show_error("Invalid asset amount: "+e.toString(),title);
					asset.requestFocus();
					return false;
				}
		}
		if (writeoff)
			npvval=false;
		else{
			temp=npv.getText().trim();
			if (temp.equals(""))
				npvval=false;
			else
				try{
					c_npv=Double.valueOf(temp);
				}
				catch(NumberFormatException e) 
				{ 
					show_error("Invalid net present value amount: "+e.toString(),title);
					npv.requestFocus();
					return false;
				}
		}

	   	do_line_adding();
   	   	remove(Cancel);
   	   	remove(Update);
	   	hide_buttons(false);
	   	enable_fields(false);
	   	return true;
	}

    /**
     * Replaces the edited record with its first 168 characters plus four 30-character blocks built
     * from the parsed values, then swaps its seven display rows and updates the distributed total.
     * The old amount is taken out of allocated first and the new one added afterwards, both in
     * whole cents.
     */
    public void do_line_adding(){
		double old_amount=0;
		double deduct_amount=0;
		double asset_amount=0;
		double npv_amount=0;
		String pa;

		newline = allocs.getItem(update_line);

		old_amount = Double.valueOf(newline.substring(168,198).trim()).doubleValue();
		// Example: allocated 30.00 and an old amount of 10.00 give (3000 - 1000)/100 = 20.00
		// before the new amount is added.
		allocated=((double)round_num(allocated)-(round_num(old_amount)))/100;

		if (deductval)
			deduct_amount=c_deduct.doubleValue();
		if (assetval)
			asset_amount=c_asset.doubleValue();
		if (npvval)
			npv_amount=c_npv.doubleValue();

		newline=newline.substring(0,168);
		newline+=pad_string(format_field(c_amount.toString()),30);
		if (deductval)           
			newline+=pad_string(format_field(String.valueOf(deduct_amount)),30);
		else
			newline+=pad_string("",30);
		if (assetval)
			newline+=pad_string(format_field(String.valueOf(asset_amount)),30);
		else
			newline+=pad_string("",30);
		if (npvval)
			newline+=pad_string(format_field(String.valueOf(npv_amount)),30);
		else
			newline+=pad_string("",30);

		// Removing at the same index seven times deletes the record's whole block, because later
		// rows shift up after each removal.
		for (int j=0;j<7;j++)
			Clist.remove(update_line*7);
		allocs.remove(update_line);
		// Remove then add at the same index keeps allocs in the same order as the blocks in Clist.
		allocs.add(newline,update_line);
		add_to_list(newline,update_line);

        //update amount distributed
		allocated=((double)round_num(allocated)+round_num(c_amount.doubleValue()))/100;
		pa=String.valueOf(allocated).trim();
		pa=format_field(pa);
		a_amount.setText(format_money(pa));

		editing=false;
	}

	/**
	 * Converts dollars to whole cents, rounding half away from zero: 1.234 becomes 1.239, then
	 * 123.9, then 123 after the cast truncates; -1.236 becomes -1.241, then -124.1, then -124.
	 */
	private long round_num(double d){
		if (d==0)
			return 0;

		if (d>0)
			d=d+.005;
		else
			d=d-.005;
	
		d = d*100;
		return (long)d;
	}

    /**
     * Copies a record into the edit fields and resolves its codes to names. When the amount is
     * zero the optional fields are cleared; otherwise the stored deductible, asset and NPV blocks
     * are shown as two-decimal strings. A label whose code finds no match keeps the text of the
     * previous record.
     */
    public void fill_fields(String s){
		int i;
		String temp;

		info.setText("");
		temp=s.substring(168,198).trim();
		amount.setText(format_field(temp));

		if (Double.valueOf(temp).doubleValue()==0) {
			deduct.setText("");
			asset.setText("");
			npv.setText("");
		}
		else{
			temp=s.substring(198,228).trim();
			deduct.setText(format_field(temp));
			
			temp=s.substring(228,258).trim();
			asset.setText(format_field(temp));

			temp=s.substring(258).trim();
			npv.setText(format_field(temp));
		}

		for (i=0;i<acct_rest.getItemCount();i++)
			if ((acct_rest.getItem(i)).equals((s.substring(119,125))))
			{
				purpose.setText(acct_names.getItem(i));
				break;
			}

		temp=s.substring(19,23).trim();
		camp_year.setText(temp);

		for (i=0;i<camp_codes.getItemCount();i++)
			if ((camp_codes.getItem(i)).equals((s.substring(13,19))))
			{
				campaign.setText(camps.getItem(i));
				break;
			}

		for (i=0;i<class_codes1.getItemCount();i++)
			if ((class_codes1.getItem(i)).equals((s.substring(125,131))))
			{
				lblclass1.setText(class1.getItem(i));
				break;
			}

		for (i=0;i<class_codes2.getItemCount();i++)
			if ((class_codes2.getItem(i)).equals((s.substring(131,137))))
			{
				lblclass2.setText(class2.getItem(i));
				break;
			}

		return;
	}

	/**
	 * true removes the three main buttons so Update and Cancel can take the edit position; false
	 * puts them back in the right column. Cancel is a single component that moves between both
	 * positions.
	 */
	private void hide_buttons(boolean state)
	{
		if (state==true){
			remove(Edit);
			remove(Save);
			remove(Cancel);
		}
		else{
			addPosition(Edit,460,167,75,20);
			addPosition(Save,460,192,75,20);
			addPosition(Cancel,460,217,75,20);
		}
	    return;
	}

	/**
	 * Toggles all four inputs together, including those not placed in write-off mode.
	 */
	private void enable_fields(boolean state)
	{
		if (state==false){
			amount.setEnabled(false);
			deduct.setEnabled(false);
			asset.setEnabled(false);
			npv.setEnabled(false);
		}
		else{
			amount.setEnabled(true);
			deduct.setEnabled(true);
			asset.setEnabled(true);
			npv.setEnabled(true);
		}
	    return;
	}

	/**
	 * Loads the first classification lookup: each reply line holds a 6-character code followed by
	 * a 30-character name, added to parallel lists. Caching is turned off so every load fetches
	 * fresh data. Returns false after showing an error; a line shorter than 36 characters throws
	 * out of the method.
	 */
	private boolean read_class1()
	{
		final String title="Get Class Information";
	    BufferedReader in;
    	URLConnection con;
        String temp="";
        String line;
        
    	temp=getCodeBase().toString()+"../../scripts/mill/millmoon.dll?JavaLookup?User="+userid+"&TableNum=938&Access=&Mode=&TableValue=";
    	
		try{
			url= new URL(temp);
        }
        catch (MalformedURLException e){
			show_error("URL error:"+e.toString(),title);
            return false;
        }

		try { con = url.openConnection(); } 
		catch (IOException e){
			show_error("Connect error:"+e.toString(),title);
            return false;
		}
        con.setUseCaches(false);

		try { in = new BufferedReader(new InputStreamReader(con.getInputStream())); } 
        catch (IOException e){
            show_error("Stream error:"+e.toString(),title);
            return false;
		}

		while (true)
        {
            try { line = in.readLine(); } 
            catch (IOException e){
				show_error("Read error:"+e.toString(),title);
             	return false;
            }

            if (line==null)
                break;
            else{
                class_codes1.add(line.substring(0,6));//code
				class1.add(line.substring(6,36));//name
            }
        }
		return true;
	}

	/**
	 * Same steps as read_class1, filling class_codes2 and class2 from a different table.
	 */
	private boolean read_class2()
	{
		final String title="Get Class Information";
        BufferedReader in;
        URLConnection con;
        String temp="";
        String line;
		
       	temp=getCodeBase().toString()+"../../scripts/mill/millmoon.dll?JavaLookup?User="+userid+"&TableNum=933&Access=&Mode=&TableValue=";

    	try{
			url= new URL(temp);
        }
        catch (MalformedURLException e){
        	show_error("URL error:"+e.toString(),title);
            return false;
        }

		try { con = url.openConnection(); } 
		catch (IOException e){
			show_error("Connect error:"+e.toString(),title);
            return false;
		}
        con.setUseCaches(false);

		try { in = new BufferedReader(new InputStreamReader(con.getInputStream())); } 
        catch (IOException e){
            show_error("Stream error:"+e.toString(),title);
            return false;
		}

		while (true)
        {
            try { line = in.readLine(); } 
            catch (IOException e){
				show_error("Read error:"+e.toString(),title);
             	return false;
            }

            if (line==null)
                break;
            else{
                class_codes2.add(line.substring(0,6));//code
				class2.add(line.substring(6,36));//name
            }
        }
		return true;
	}

	/**
	 * The chart-of-accounts reply puts the 50-character name first and the 6-character code at
	 * columns 50 to 56, the reverse of the other lookups.
	 */
	private boolean read_accounts()
	{
		final String title="Get Account Information";
		BufferedReader in;
		URLConnection con;
		String temp="";
		String line;

		temp=getCodeBase().toString()+"../../scripts/mill/vrisapi.dll?GetTable?User="+userid+"&Lookup=chart_of_accounts&CodeSort=Y";

		try{
			url= new URL(temp);
		}
		catch (MalformedURLException e){
			show_error("URL error:"+e.toString(),title);
			return false;
		}

		try { con = url.openConnection(); } 
		catch (IOException e){
			show_error("Connect error:"+e.toString(),title);
            return false;
		}
		con.setUseCaches(false);

		try { in = new BufferedReader(new InputStreamReader(con.getInputStream())); } 
        catch (IOException e){
            show_error("Stream error:"+e.toString(),title);
            return false;
		}

		while (true)
        {
            try { line = in.readLine(); } 
            catch (IOException e){
				show_error("Read error:"+e.toString(),title);
             	return false;
            }

            if (line==null)
                break;
            else{
                acct_rest.add(line.substring(50,56));
				acct_names.add(line.substring(0,50));
            }
        }
		return true;
	}

	/**
	 * Campaign codes and names, with the same line layout as the classification lookups.
	 */
	private boolean read_campaigns(){
		final String title="Get Campaign Information";
		BufferedReader in;
		URLConnection con;
		String temp="";
		String line;

		temp=getCodeBase().toString()+"../../scripts/mill/millmoon.dll?JavaLookup?User="+userid+"&TableNum=943&Access=&Mode=&TableValue=";

        try{
            url= new URL(temp);
        }
        catch (MalformedURLException e){
            show_error("URL error:"+e.toString(),title);
            return false;
        }
        
		try { con = url.openConnection(); } 
		catch (IOException e){
			show_error("Connect error:"+e.toString(),title);
            return false;
		}
        con.setUseCaches(false);

		try { in = new BufferedReader(new InputStreamReader(con.getInputStream())); } 
        catch (IOException e){
            show_error("Stream error:"+e.toString(),title);
            return false;
		}

		while (true)
        {
            try { line = in.readLine(); } 
            catch (IOException e){
				show_error("Read error:"+e.toString(),title);
             	return false;
            }

            if (line==null)
                break;
            else{
                camp_codes.add(line.substring(0,6));
                camps.add(line.substring(6,36));
		    }
	    }
		return true;
	}

	/**
	 * Fetches the allocation records for key, requesting write-off or payment records by mode.
	 * Each line is cut to 169 characters and four 30-character blocks are appended, holding a 0.00
	 * amount and blank optional values. The record whose first 13 characters match key goes to
	 * index 0; the others keep reply order. Then each record gets change flag 'N', its pledge
	 * field is added to total_amount and its rows go into Clist.
	 */
	private boolean read_allocs()
	{
		final String title="Get Transaction Information";
		BufferedReader in;
		URLConnection con;
		String temp="";
		String line;

		total_amount=0;

		if (writeoff==false){
			temp=getCodeBase().toString()+"../../scripts/mill/ppayment.dll?GetGiftInfo?User="+userid+"&Linkfile="+fnum+"&Timekey="+key+"&WriteOff=N";
		}
		else
			temp=getCodeBase().toString()+"../../scripts/mill/ppayment.dll?GetGiftInfo?User="+userid+"&Linkfile="+fnum+"&Timekey="+key+"&WriteOff=Y";

		try{
			url= new URL(temp);
		}
		catch (MalformedURLException e){
			show_error("URL error:"+e.toString(),title);
            return false;
		}
		
		try { con = url.openConnection(); } 
		catch (IOException e){
			show_error("Connect error:"+e.toString(),title);
            return false;
		}
        con.setUseCaches(false);

		try { in = new BufferedReader(new InputStreamReader(con.getInputStream())); } 
        catch (IOException e){
            show_error("Stream error:"+e.toString(),title);
            return false;
		}

		while (true){
			try { line = in.readLine(); } 
	        catch (IOException e){
				show_error("Read error:"+e.toString(),title);
         		return false;
	        }

    		if (line==null)
                break;
			try{
	    		// A line that is too short to cut throws and lands in the catch below, so it is
	    		// printed to the console and skipped.
	    		if (!(line.substring(0,6).equals("Error:"))){
					line=line.substring(0,169);
					line+="0.00                          ";//payment or write-off amount
					line+="                              ";//deductible
					line+="                              ";//asset
					line+="                              ";//npv
					if (line.substring(0,13).trim().equals(key))
					{
						// Inserting at 0 keeps the keyed record first even when it arrives later
						// in the reply.
						allocs.add(line,0);
	                	continue;
					}

					allocs.add(line);
					continue;
 	  	  		}
				else {
  	        		show_error(line,title);
        	    	return false;
				}
			}
			catch (StringIndexOutOfBoundsException ex){
 	   			System.out.println(url.toString());
 	            System.out.println(line);
 	            System.out.println(ex.getMessage());
			}
		}

		// With no usable records there is nothing to allocate, so this is reported as a failure.
		if (allocs.getItemCount()==0){
			show_error("Unable to read transaction",title);
			return false;
		}

		line=allocs.getItem(0);
		main_amount = Double.valueOf(line.substring(23,53).trim()).doubleValue();
		total_amount=main_amount;
		change[0]='N';
		// Rows are added in allocs order, so allocation j starts at Clist row 7*j.
		add_to_list(line,0);

		if (allocs.getItemCount()>1){
			for (int j=1;j<allocs.getItemCount();j++){
				line=allocs.getItem(j);
				total_amount+=Double.valueOf(line.substring(23,53).trim()).doubleValue();
				change[j]='N';
				add_to_list(line,j);
			}
		}

		return true;
	}

//line is the allocation line, num is the index of the allocation, 0-n;
//inserts the seven display rows for that allocation into Clist
public void add_to_list(String line, int num)
{
	int i;
	String temp;
	
	// Every Clist.add below uses the same index i, pushing earlier rows down, so the display order
	// is the reverse of the code order: pledge row, payment row, purpose, campaign, class 1, class
	// 2, then a blank separator.
	i = num*7;
	Clist.add("",i);

	temp="Classification 2:";
	// Pads the caption with spaces until it is at least 80 pixels wide in fm, so the values after
	// it line up.
	while (fm.stringWidth(temp)<80)
	    temp+=" ";

	for (int x=0;x<class_codes2.getItemCount();x++)
		if ((class_codes2.getItem(x)).equals(line.substring(131,137)))
		{
			temp+=class2.getItem(x);
			break;
		}
	Clist.add(temp,i);

	temp="Classification 1:";
	while (fm.stringWidth(temp)<80)
		temp+=" ";

	for (int x=0;x<class_codes1.getItemCount();x++)
		if ((class_codes1.getItem(x)).equals(line.substring(125,131)))
		{
			temp+=class1.getItem(x);
			break;
		}
	Clist.add(temp,i);

	temp="Campaign:";
	while (fm.stringWidth(temp)<80)
		temp+=" ";

	// Campaign year from columns 19 to 23, followed by a dash only when the year is not blank.
	temp+=line.substring(19,23);
	if (!line.substring(19,23).trim().equals(""))
		temp+=" - ";

	for (int x=0;x<camp_codes.getItemCount();x++)
		if ((camp_codes.getItem(x)).equals(line.substring(13,19)))
		{
			temp+=camps.getItem(x);
			break;
		}
	Clist.add(temp,i);

	temp="Purpose:";
	while (fm.stringWidth(temp)<80)
		temp+=" ";

	for (int x=0;x<acct_rest.getItemCount();x++)
		if ((acct_rest.getItem(x)).equals((line.substring(119,125))))
		{
			temp+=acct_names.getItem(x);
			break;
		}
	Clist.add(temp,i);

	String temp1;

	// Amount columns are right-aligned by adding leading spaces until each is 95 pixels wide;
	// blank optional values stay blank but still take their width.
	temp1=line.substring(168,198).trim();
	temp = " "+format_money(temp1);
	while (fm.stringWidth(temp)<95)
    	temp=" "+temp;

	if (writeoff)
		temp="Write-off:"+temp;
	else
		temp="Payment:"+temp;
	temp1=line.substring(198,228).trim();
	if (!temp1.equals(""))
		temp1 = " "+format_money(temp1);
	while (fm.stringWidth(temp1)<95)
	    temp1=" "+temp1;
	temp+=temp1;

	temp1=line.substring(228,258).trim();
	if (!temp1.equals(""))
		temp1 = " "+format_money(temp1);
	while (fm.stringWidth(temp1)<95)
	    temp1=" "+temp1;
	temp+=temp1;

	temp1=line.substring(258).trim();
	if (!temp1.equals(""))
		temp1 = " "+format_money(temp1);
	while (fm.stringWidth(temp1)<95)
	    temp1=" "+temp1;
	temp+=temp1;
	Clist.add(temp,i);
	
	// The pledge row shows columns 23-53, 83-113, 53-83 and 137-167 in the order of the headers
	// painted above the list; its first column is padded to 105 pixels instead of 95.
	temp1=line.substring(23,53).trim();
	temp = " "+format_money(temp1);
	while (fm.stringWidth(temp)<105)
	    temp=" "+temp;
	temp="Pledge:"+temp;
	temp1=line.substring(83,113).trim();
	temp1 = " "+format_money(temp1);
	while (fm.stringWidth(temp1)<95)
	    temp1=" "+temp1;
	temp+=temp1;
	temp1=line.substring(53,83).trim();
	temp1 = " "+format_money(temp1);
	while (fm.stringWidth(temp1)<95)
	    temp1=" "+temp1;
	temp+=temp1;
	temp1=line.substring(137,167).trim();
	temp1 = " "+format_money(temp1);
	while (fm.stringWidth(temp1)<95)
	    temp1=" "+temp1;
	temp+=temp1;
	Clist.add(temp,i);
}

	/**
	 * Hides the error dialog when the applet is torn down.
	 */
	public void destroy()
	{
		em.setVisible(false);
	}

    public void show_message(String m)
	{
		getAppletContext().showStatus(m);
    }

	/**
	 * Walks up the container chain from cparent and returns the first Frame, or null when none
	 * encloses it; show_error uses this frame for its cursor.
	 */
	public Frame getParentFrame(Component cparent)
	{
		Component parent =cparent;
		
		if (parent instanceof Frame)
		return (Frame)parent;
		while (true)
	    {
			parent = parent.getParent();
		
			if (parent == null)
		    {
				return null;
		    }
			else if (parent instanceof Frame)
		    {
				return (Frame)parent;
		    }

	    }

	}

	/**
	 * Reverses show_error: hides the dialog and re-enables the applet.
	 */
	public void removeError()
	{
		em.setVisible(false);
	    setEnabled(true);
	}

	/**
	 * Centres the 350 by 184 dialog on the screen: on a 1024 by 768 screen it lands at x 337, y
	 * 292. The applet stays disabled until removeError runs.
	 */
	public void show_error(String msg, String title)
	{
		theParent.setCursor(Cursor.DEFAULT_CURSOR);
	    em.myshow();
		em.setTitle(title);
		em.setlabel(msg);
		int y = (screenSize.height/2)-92;
		int x = (screenSize.width/2)-175;
		em.pack();
		em.setBounds(x,y, 350,184);
		setEnabled(false);
		em.setVisible(true);
		return;
	}

// st is the string to format
// must have maximum of two decimal places

public String format_money(String st)
{
	int neg = 0;

	st=st.trim();//get rid of front/back spaces

	// Normalises to two decimals, strips the sign, then inserts thousands separators counted from
	// the end: 1234567.50 gets a comma before its last six characters, giving 1234,567.50, then
	// before its last ten, giving 1,234,567.50. The sign returns after the dollar sign, as in
	// $-12.50.
	st = format_field(st);

	// Blank input comes back blank, without a dollar sign.
	if (st.equals(""))
		return st;

	if (st.charAt(0)=='-')//if neg number
	{
		neg=1;
	    st = st.substring(1);
	}

	if (st.indexOf(".")==-1) {
		st = st+".0000";
	}

	//pad to at least five characters
	while (st.length() < 5)
		st=st+"0";

    //pad until there are four digits after the decimal point
	while (st.charAt(st.length()-5) != '.')
		st=st+"0";

	//now leave only two decimal places
	st = st.substring(0,st.length()-2);

	//add a leading zero to values below one, 0.50 and not .50
    if (st.length()==3)
		st = "0"+st;

	if (st.length()>6)//thousands and higher
	{
		st=st.substring(0,st.length()-6)+","+st.substring(st.length()-6);
		if (st.length()>10)//millions and higher
			st=st.substring(0,st.length()-10)+","+st.substring(st.length()-10);
	}

	if (neg == 1)//if neg number
	    return "$-"+st;//Dollars, negative, $
	else
	    return "$"+st;//Dollars, $
}

/**
 * Turns a numeric string, including exponent-form output of Double.toString, into plain decimal
 * text with exactly two decimals, truncating rather than rounding. Examples: 12.5 gives 12.50, .5
 * gives 0.50, -3 gives -3.00 and 1.239 gives 1.23.
 */
public String format_field(String st)
{
	int neg = 0;
	int exponent = 0;
	int newscale;
	int has_exp = 0;
    st=st.trim();
	if (st.equals(""))
		return st;

	if (st.charAt(0)=='-')//if neg number
	{
	    neg = 1;
		st = st.substring(1);
	}

	//expand exponent notation
	if (st.indexOf("e")!=-1)
	{
		exponent=Integer.valueOf(st.substring(st.indexOf("e")+2)).intValue();
	    st=st.substring(0,st.indexOf("e"));
	    has_exp=1;
	}
	else if (st.indexOf("E")!=-1)
	{
		exponent=Integer.valueOf(st.substring(st.indexOf("E")+1)).intValue();
	    st=st.substring(0,st.indexOf("E"));
	    has_exp=1;
	}

	// Example 1.5E3: the mantissa 1.5 has one decimal, so the exponent drops to 2, removing the
	// point gives 15, and two appended zeros give 1500.
	if (has_exp==1)
	{
		has_exp=0;
	    if (st.indexOf(".")==-1)
		{
		}
		else
		{
			newscale = st.indexOf(".");
			newscale = st.length()-1-newscale;
		    exponent-=newscale;
    		st = st.substring(0,st.indexOf("."))+st.substring(st.indexOf(".")+1);
		}
		for (int j=0;j<exponent;j++)
			st = st+"0";
		// For negative exponents, leading zeros are added until the point can be placed: 1.0E-4
		// becomes 10 with exponent -5, is padded to 000010, and becomes 0.00010.
		while (st.length()+exponent<1)
			st = "0"+st;
		if (exponent<0)
			st = st.substring(0,st.length()+exponent)+"."+st.substring(st.length()+exponent);
	}

	if (st.indexOf(".")==-1) {
		st = st+".0000";
	}

	if (st.length()-st.indexOf(".")>5)//keep at most four decimal places
		st = st.substring(0,st.indexOf(".")+5);

	while (st.length() < 5)
		st=st+"0";

	// Appends zeros until the point sits five places from the end, that is four decimals, so the
	// cut below leaves exactly two.
	while (st.charAt(st.length()-5) != '.')
		st=st+"0";

	st = st.substring(0,st.length()-2);

    // A value below one written as .50 gets its leading zero here.
    if (st.length()==3)
		st = "0"+st;

	if (neg == 1){
		return "-"+st;
	}
	else
	    return st;
}

/**
 * Returns exactly len characters: shorter text is filled with spaces and longer text is cut.
 * Records depend on this, since every block must be 30 characters to keep the later offsets fixed.
 */
public String pad_string(String st, int len)
{
	int k=0;
	while ((k<=len) && (st.length()<=len)){
    	st=st+" ";
    	k++;
	}

	st = st.substring(0,len);
	return st;
}

/**
 * Replaces spaces with ~ and replaces & and # with two single non-ASCII characters, so a record
 * can sit in a query string without ending or splitting a parameter.
 */
public String go_tilde(String st)
{
	return st.replace(' ','~').replace('&','\u00fa').replace('#','\u00f9');
}

 /**
  * Hands every event to processEvent and always reports it as handled.
  */
 public boolean handleEvent(AWTEvent evt) {
        super.processEvent(evt);
        return true;
    }
}
