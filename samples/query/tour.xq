(: A short tour of the compiler: a user function, a FLWOR expression and element constructors :)

declare function local:square($n as xs:integer) as xs:integer {
    $n * $n
};

<tour>{
    for $i in 1 to 5
    let $sq := local:square($i)
    where $sq mod 2 = 1
    order by $sq descending
    return <step n="{$i}">{$sq}</step>
}</tour>
