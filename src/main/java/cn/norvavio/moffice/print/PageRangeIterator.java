package cn.norvavio.moffice.print;

import android.os.RemoteException;

import cn.norvavio.base.assertion.KSAssert;
import cn.norvavio.moffice.service.base.print.PrintOutPages;
import cn.norvavio.moffice.service.base.print.PrintOutRange;

import java.util.Vector;

/**
 * Yields the pages chosen by the print settings. Ranges hold one-based page numbers from
 * startPage, and nextPrintPage returns them zero-based.
 */
public class PageRangeIterator
{
	static final int MAX_PAGE = 999999999;
	
	/**
	 a list of ranges
	 */
	Vector<PageRange> pageRanges;
	/**
	 current position in pageRanges
	 */
	int rangeIndex;
	/**
	 Current loop position.
	 */
	int currentPage;
	
	/**
	 the print settings
	 */
	cn.norvavio.moffice.service.base.print.PrintSettings printSettings;
			
	/**
	 Current setting
	 */
	PrintOutPages pagesMode;
	PrintOutRange rangeMode;
	
	/**
	 starting page number of page range. always equal to 1.
	 */
	int startPage = 1;
	
	/**
	 Total number of pages to print
	 */
	int totalPages = 0;
	
	/**
	 number of pages requested so far
	 */
	int printedCount = 0;
	
	private void addRange(int first, int last)
	{
		// Reversed ranges and ranges ending before startPage are dropped, and the start is raised
		// to startPage. So 0-3 becomes 1-3, 5-2 is dropped and an empty entry (0, 0) is dropped.
		if (last < first || last < startPage)
		{
			return;
		}
		if (first < startPage)
		{
			first = startPage;
		}
		pageRanges.add(new PageRange(first, last));
	}
	
	static public boolean isPrintFormTo(cn.norvavio.moffice.service.base.print.PrintSettings settings)
	{
		boolean OK = false;
		try {
			if (settings.getRange() == PrintOutRange.wdPrintFormTo)
			{

				OK = true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return OK;
	}
	
	private boolean parseRanges() throws RemoteException
	{
		boolean OK = false;
		
		pageRanges = new Vector<PageRange>();
		
		switch (printSettings.getRange())		
		{
			case wdPrintFormTo:
			{
				// The settings give zero-based pages, which are shifted to one-based here. The
				// assertion expects a single page.
				int fromPage = printSettings.getPageFrom() + startPage;
				int toPage = printSettings.getPageTo() + startPage;
				KSAssert.assertEquals(fromPage, toPage);
				addRange(fromPage, toPage);				
				break;
			}

			case wdPrintRangeOfPages:
			{
				int len = 0;
				boolean low = true;
				String value;
				
				// * parse string into page ranges. Add comma at the end of a
				// string to ensure that last range will be processed.
						
				value = printSettings.getDestination() + ",";
				len = value.length();
				int rangeStart = 0;
				int rangeEnd = 0;
				low = true;
				
				for (int i = 0; i < len; i++)
				{
					int c = value.charAt(i);
					int n = 0;
					// Only digits and '-' carry meaning, and any other character ends the current
					// item. "1-3,5" gives [1,3] and [5,5]. "1 - 3" gives pages 1 and 3, and "5-"
					// is dropped because its end is 0.
					if (c >= (byte) '0' && c <= (byte) '9')
					{
						// found a digit
						if (low)
						{
							// parse first number
							n = c - '0';
							rangeStart = (rangeStart * 10) + n;
						}
						else
						{
							// parse last number
							n = c - '0';
							rangeEnd = (rangeEnd * 10) + n;
						}
					}
					else if (c == '-')
					{
						// switch to the upper bound of the range
						low = false;
					}
					else
					{
						if (low)
						{
							addRange(rangeStart, rangeStart);
						}
						else
						{
							// process the range
							addRange(rangeStart, rangeEnd);
						}

						rangeStart = 0;
						rangeEnd = 0;
						low = true;
					}
				} // for
				break;				
			}
			
			default:
			{
				// The whole-document range ends at MAX_PAGE, not at the real page count.
				PageRange r = new PageRange(startPage + 0, MAX_PAGE);
				pageRanges.add(r);
				break;
			}
		}
		
		// * return true if we have any ranges at all
		
		if (1 <= pageRanges.size())
		{
			rangeIndex = 0;
			currentPage = pageRanges.elementAt(0).start;
			
			OK = true;
		}
		
		return OK;
	}	
	
	/**
	 * Returns one-based page numbers in the order the ranges were given, or -1 once all ranges are
	 * used. Ranges are not sorted or merged, so "1-3,2" yields 1, 2, 3, 2.
	 */
	private int nextPage()
	{
		int page = -1;
		int rangeCount = pageRanges.size();
	
		if (rangeIndex >= rangeCount)		
		{
			return page;
		}
        
        if ( currentPage <= pageRanges.elementAt(rangeIndex).end)
        {
            page = currentPage;
            currentPage += 1;
        }
        else
        {
            rangeIndex++;

            if (rangeIndex < rangeCount)
            {
            	PageRange nextRange = pageRanges.elementAt(rangeIndex);
            	currentPage = nextRange.start;
				page = currentPage;
                currentPage +=1;
            }
        }
		
		return page;
	}
	
	/**
	 Computes total pages to print according to settings.
	 */
	void computeTotals()
	{
		totalPages = 0;
		
		try {
			// For the whole document totalPages stays 0. Otherwise it sums the range sizes, so
			// "1-3,5" gives 4, with overlaps counted twice and the odd or even filter ignored.
			if (printSettings.getRange() != PrintOutRange.wdPrintAllDocument)
            {
                for (int i = 0; i < pageRanges.size(); i++)
                {
                    PageRange range = pageRanges.elementAt(i);
                    totalPages += range.end - range.start + 1;
                }
            }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		reset();
	}

	// 按给定页码推进打印游标，没有可打印页时返回false
	public boolean skipToPage(int pageNo)
	{
		boolean OK = false;
		
		// Form-to ranges, and whole-document pages after the first, need no advancing.
		if (rangeMode == PrintOutRange.wdPrintFormTo || (rangeMode == PrintOutRange.wdPrintAllDocument && pageNo > 1))
			return true;

		int thisPage=-1;
		
		// Takes pages until one below pageNo comes back, and returns false if the sequence
		// ends first.
		do
		{
			thisPage = nextPrintPage();
			if (thisPage < 0)
				return OK;
		}
		while (thisPage >= pageNo);
		
		OK = true;
		
		return OK;
	}

	/**
	 Set a print setting.
	 */
	public boolean setPrintSettings(cn.norvavio.moffice.service.base.print.PrintSettings settings)
	{
		boolean OK = false;

		this.printSettings = settings;
		printedCount = 0;
		
		try {
			pagesMode = printSettings.getPagesType();
			rangeMode = printSettings.getRange();
			
			if (!parseRanges())
			{
				return OK;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			return OK;
		}
			
		computeTotals();
		
		return true;
	}
	
	void reset()
	{
		// Does nothing when there are no ranges.
		if (1 <= pageRanges.size())
		{
			rangeIndex = 0;
			currentPage = pageRanges.elementAt(0).start;
			printedCount = 0;
		}		
	}
	
	/**
	 Gets the next page in sequence that should be printed.
	 */
	protected int nextPrintPage()
	{
		// Counts every call, including the one that finds the ranges used up.
		printedCount++;
		int nextPage = nextPage();
		
		// Returns a zero-based page. When the ranges are used up the result is -1 - 1 = -2, which
		// is still negative.
		if (pagesMode  == PrintOutPages.wdPrintAllPages) 
			return nextPage - startPage;
		
		boolean wantEven = (pagesMode  == PrintOutPages.wdPrintEvenPagesOnly);
		
		// Parity is tested on the one-based number. For range 1-5 with odd pages only, it returns
		// 0, 2 and 4.
		while (nextPage >= 0 && (nextPage % 2 == 0) != wantEven)
		{
			nextPage = nextPage();
		};				
		
		return nextPage - startPage;
	}
	 
	/**
	 do not use it unless you know what you are doing
	 */
	public void advanceRange()
	{
		// Moves to the next range without changing currentPage.
		rangeIndex++;
	}
	
	/**
	 returns starting page number of page range. always equal to 1.
	 */
	public int getStartPage()
	{
		return startPage;
	}

	/**
	 Returns total number of pages to print
	 */
	public int getTotalPages()
	{
		return totalPages;
	} 

	/**
	 Returns the number of pages requested so far
	 */
	public int getPrintedCount()
	{
		return printedCount;
	}
	
	/**
	 Returns the smallest range start found, relative to the start page.
	 */
	public int getPageOffset()
	{
		int offset = pageRanges.isEmpty() ? 0 : Integer.MAX_VALUE;
		
		for (int i = 0; i < pageRanges.size(); i++)
		{
			PageRange range = pageRanges.elementAt(i);
			if (range.start < offset)
			{
				offset = range.start;
			}
		}
		return offset - this.startPage;
	}
	
	
	
}
